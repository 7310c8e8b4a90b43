package org.lorvalix.memcache;

import net.rubyeye.xmemcached.KeyIterator;

import org.lorvalix.memcache.exception.MemcachedIOException;

/**
 * 遍历功能的 MemcachedClient
 */
public interface TraversalMemcachedClient extends MemcachedClient {

	/**
	 * 获取memcache中服务器中的实例所形成的组总数
	 * @return 服务器中的实例所形成的组总数
	 */
	public int getGroupCount();
	
	/**
	 * 获取指定的群组中全部KEY信息
	 * @param groupIndex 分组编号
	 * @return KEY清单
	 * @throws MemcachedIOException 异常
	 */
	public KeyIterator getKeyIterator(int groupIndex) throws MemcachedIOException;

}
