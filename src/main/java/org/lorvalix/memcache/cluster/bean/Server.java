/*
 * Tracks whether one memcached client may be read from. Readability can be switched off for a
 * number of seconds or indefinitely, and it comes back on by itself the first time isReadable is
 * called after that time has passed.
 */
package org.lorvalix.memcache.cluster.bean;

import org.lorvalix.memcache.MemcachedClient;

/**
 * 服务.
 */
public class Server {
	private MemcachedClient memcachedClient;
	private boolean readable = true;
	private long expirationMillis = -1L;

	/**
	 * 构造.
	 * 
	 * @param memcachedClient
	 */
	public Server(MemcachedClient memcachedClient) {
		this.memcachedClient = memcachedClient;
	}

	/**
	 * 获取memcached客户端.
	 * 
	 * @return
	 */
	public MemcachedClient getMemcachedClient() {
		return memcachedClient;
	}

	/**
	 * 设置memcached客户端.
	 * 
	 * @param memcachedClient
	 */
	public void setMemcachedClient(MemcachedClient memcachedClient) {
		this.memcachedClient = memcachedClient;
	}

	/**
	 * 是否可读.
	 * 
	 * @return
	 */
	public boolean isReadable() {
		// The reset to readable happens here, lazily, so readability only returns when someone
		// asks; nothing runs on a timer.
		if (!readable && System.currentTimeMillis() > expirationMillis) {
			readable = true;
		}
		return readable;
	}

	/**
	 * 设置不可读.
	 * 
	 * @param timeout
	 */
	public void makeUnRead(long timeout) {
		readable = false;
		// A timeout of 0 means unreadable until the next makeUnRead call.
		if (timeout == 0) {
			expirationMillis = Long.MAX_VALUE;
		} else {
			// The timeout is in seconds, so 30 gives now plus 30000 ms; a negative timeout gives a
			// time already past.
			expirationMillis = System.currentTimeMillis() + timeout * 1000;
		}
	}
}
