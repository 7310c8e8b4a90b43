/*
 * Exercises the client's memcached operations in one test against a running server. It flushes
 * first so nothing stored earlier changes the answers, and shuts the client down in finally. It
 * then expects the closed client to throw.
 */
package org.lorvalix.memcache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.KeyIterator;

import org.junit.Test;
import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.memcache.exception.MemcachedIOException;

/** Every member of the client against the memcached started on port 11319 (example/servers.sh). */
public class XMemcachedTraversalClientTest {

	@Test
	public void everyMemberAgainstRealMemcached() throws Exception {
		XMemcachedTraversalClient client = new XMemcachedTraversalClient("localhost:11319");
		try {
			client.flush();
			client.setDuration(60);
			assertEquals(60, client.getDuration());
			Schema schema = new Schema("ITEM");
			schema.setKey(new String[] { "id" });
			assertTrue(client.put("schema", schema));
			assertEquals("id", ((Schema) client.get("schema")).getKey()[0]);

			assertTrue(client.add("list", "a"));
			// add stores only when the key is absent.
			assertFalse(client.add("list", "b"));
			assertTrue(client.append("list", "^b"));
			GetsResponse<Object> gets = client.gets("list");
			assertEquals("a^b", gets.getValue());
			// The CAS value from gets lets one cas succeed; a second cas with the same value fails
			// because the first changed the entry.
			assertTrue(client.cas("list", "a", gets.getCas()));
			assertFalse(client.cas("list", "c", gets.getCas()));
			assertEquals("a", client.get("list"));

			// A missing key is set to the initial value 5 and 5 is returned; incr by 2 then gives
			// 7, and decr by 1 gives 6.
			assertEquals(5, client.incr("counter", 1, 5));
			assertEquals(7, client.incr("counter", 2, 5));
			assertEquals(6, client.decr("counter", 1, 5));
			// decr on a missing key stores 0, which is why none shows up in the key walk.
			assertEquals(0, client.decr("none", 1, 0));

			Map<String, Object> many = client.get(Arrays.asList("list", "counter", "missing"));
			// The missing key is left out of the map.
			assertEquals(2, many.size());
			assertEquals("a", many.get("list"));

			assertEquals(1, client.getGroupCount());
			Set<String> keys = new HashSet<String>();
			KeyIterator it = client.getKeyIterator(0);
			while (it.hasNext()) {
				keys.add(it.next());
			}
			// containsAll, so other keys on the server do not fail the test.
			assertTrue(keys.toString(), keys.containsAll(Arrays.asList("schema", "list", "counter", "none")));

			assertTrue(client.delete("list"));
			assertNull(client.get("list"));
			client.flush();
			assertNull(client.get("schema"));
		} finally {
			client.shutdown();
		}
		try {
			client.get("schema");
		} catch (MemcachedIOException e) {
			// Throwing is the expected end; falling through fails below.
			return;
		}
		throw new AssertionError("a shut down client must fail with MemcachedIOException");
	}
}
