/*
 * Adapts an xmemcached MemcachedClient to TraversalMemcachedClient, treating each configured
 * server as one group whose keys can be walked. Each cache call delegates to the client and
 * rethrows failures as MemcachedIOException, so callers handle one checked exception type. Writes
 * that take an expiry read the duration field at the time of each call, so changing it affects
 * only later writes.
 */
package org.lorvalix.memcache.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.KeyIterator;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.lorvalix.memcache.TraversalMemcachedClient;
import org.lorvalix.memcache.exception.MemcachedIOException;

/**
 * 基于xmemcached的memcache客户端
 * 
 * @param servers 服务器地址，如"localhost:11211 localhost:11212"，每个服务器为一个组
 */
public class XMemcachedTraversalClient implements TraversalMemcachedClient {

	private MemcachedClient client;

	private List<InetSocketAddress> servers;

	/**
	 * Expiry in seconds passed to set, add and cas; the default of 0 asks memcached to keep items
	 * with no time limit.
	 */
	private int duration = 0;

	public XMemcachedTraversalClient(String servers) throws IOException {
		// AddrUtil parses whitespace-separated host:port pairs, and the list order fixes each
		// server's group index.
		this.servers = AddrUtil.getAddresses(servers);
		// build opens the connections, and an IOException from it propagates out of this
		// constructor.
		this.client = new XMemcachedClientBuilder(this.servers).build();
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Object get(String key) throws MemcachedIOException {
		try {
			return client.get(key);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	public GetsResponse<Object> gets(String key) throws MemcachedIOException {
		try {
			return client.gets(key);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	public Map<String, Object> get(Collection<String> keys) throws MemcachedIOException {
		try {
			return client.get(keys);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	public boolean put(String key, Object value) throws MemcachedIOException {
		try {
			return client.set(key, duration, value);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	public boolean add(String key, Object value) throws MemcachedIOException {
		try {
			return client.add(key, duration, value);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	/**
	 * The write succeeds only when cas matches the item's current token as returned by gets.
	 */
	public boolean cas(String key, Object value, long cas) throws MemcachedIOException {
		try {
			return client.cas(key, duration, value, cas);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	public boolean delete(String key) throws MemcachedIOException {
		try {
			return client.delete(key);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	/**
	 * xmemcached stores defaultValue when the key is absent instead of incrementing.
	 */
	public long incr(String key, long delta, long defaultValue) throws MemcachedIOException {
		try {
			return client.incr(key, delta, defaultValue);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	public long decr(String key, long delta, long defaultValue) throws MemcachedIOException {
		try {
			return client.decr(key, delta, defaultValue);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	/**
	 * append takes no expiry, so duration does not apply to it.
	 */
	public boolean append(String key, Object value) throws MemcachedIOException {
		try {
			return client.append(key, value);
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	public void flush() throws MemcachedIOException {
		try {
			client.flushAll();
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}

	/**
	 * Only IOException is caught here; runtime failures from shutdown pass through unwrapped.
	 */
	public void shutdown() throws MemcachedIOException {
		try {
			client.shutdown();
		} catch (IOException e) {
			throw new MemcachedIOException(e);
		}
	}

	public int getGroupCount() {
		return servers.size();
	}

	public KeyIterator getKeyIterator(int groupIndex) throws MemcachedIOException {
		try {
			// groupIndex indexes servers; an out-of-range index throws IndexOutOfBoundsException
			// inside the try, so it also arrives as MemcachedIOException.
			return client.getKeyIterator(servers.get(groupIndex));
		} catch (Exception e) {
			throw new MemcachedIOException(e);
		}
	}
}
