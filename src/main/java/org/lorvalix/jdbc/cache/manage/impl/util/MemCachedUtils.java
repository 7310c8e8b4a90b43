/*
 * Stores a list of strings as one memcached value joined by a separator, and reads such a value
 * back as split strings. A missing key reads as an empty result.
 */
package org.lorvalix.jdbc.cache.manage.impl.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.lorvalix.memcache.MemcachedClient;
import org.lorvalix.memcache.exception.MemcachedIOException;

public class MemCachedUtils {
	public static void addValue(MemcachedClient client, String key, String value) throws MemcachedIOException {
		addValue(client, key, value, "^");
	}
	
    public static void addValue(MemcachedClient client, String key, String value, String regex) throws MemcachedIOException {
    	// When add returns false, the separator and the value are appended to the existing entry
    	// instead. The regex argument is appended literally here, while splitValue treats its
    	// argument as a regular expression. That is why the default "^" is written plainly but
    	// read back with "\\^".
    	if(!client.add(key, value)) {
    		client.append(key, regex + value);
    	}
    }
    
    public static String[] splitValue(MemcachedClient client, String key, String regex) throws MemcachedIOException {
    	String value = (String) client.get(key);
    	if(value == null) {
    		return new String[0];
    	}
    	return value.split(regex);
    }
    
    public static List<String> splitValue(MemcachedClient client, String key) throws MemcachedIOException {
    	String value = (String) client.get(key);
    	if(value == null) {
    		return Collections.emptyList();
    	}
    	return Arrays.asList(value.split("\\^"));
    }
}
