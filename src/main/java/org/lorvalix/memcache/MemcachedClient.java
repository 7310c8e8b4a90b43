package org.lorvalix.memcache;

import java.util.Collection;
import java.util.Map;

import net.rubyeye.xmemcached.GetsResponse;

import org.lorvalix.memcache.exception.MemcachedIOException;

/**
 * memcache客户端
 */
public interface MemcachedClient {

	/**
	 * 获取缓存时间
	 * @return 缓存时间
	 */
	public int getDuration();
	
	/**
	 * 设置缓存时间
	 * @param duration 缓存时间
	 */
	public void setDuration(int duration);
	
	/**
	 * 缓存拉取
	 * @param key 关键字
	 * @return 缓存值
	 * @throws MemcachedIOException 异常
	 */
	public Object get(String key) throws MemcachedIOException;
	
	/**
	 * 缓存值+版本拉取
	 * @param key 关键字
	 * @return 缓存值及其版本
	 * @throws MemcachedIOException 异常
	 */
	public GetsResponse<Object> gets(String key) throws MemcachedIOException;
	
	/**
	 * 缓存值批处理拉取
	 * @param keys 关键字清单
	 * @return 缓存值清单
	 * @throws MemcachedIOException 异常
	 */
	public Map<String,Object> get(Collection<String> keys) throws MemcachedIOException;
	
	/**
	 * 缓存推送
	 * @param key 关键字
	 * @param value 缓存值
	 * @return 成功为true，失败为false
	 * @throws MemcachedIOException 异常
	 */
	public boolean put(String key,Object value) throws MemcachedIOException;
	
	/**
	 * 缓存添加
	 * @param key 关键字
	 * @param value 缓存值
	 * @return 成功为true，失败为false
	 * @throws MemcachedIOException 异常
	 */
	public boolean add(String key, Object value) throws MemcachedIOException;
	
	/**
	 * 缓存更新，要求存储数据具备指定的原始版本数据
	 * @param key 关键字
	 * @param value 缓存值
	 * @param cas 源缓存值的版本
	 * @return 成功为true，失败为false
	 * @throws MemcachedIOException 异常
	 */
	public boolean cas(String key, Object value,final long cas) throws MemcachedIOException;
	
	/**
	 * 根据关键字删除缓存
	 * @param key 关键字
	 * @return 成功为true，失败为false
	 * @throws MemcachedIOException 异常
	 */
	public boolean delete(String key) throws MemcachedIOException;
	
	/**
	 * 针对用于计数使用的缓存增加指定步长
	 * @param key 关键字
	 * @param delta 增长的步长
	 * @param defaultValue 默认值
	 * @return 计数结果
	 * @throws MemcachedIOException 异常
	 */
	public long incr(String key, final long delta, long defaultValue)
			throws MemcachedIOException;
	
	/**
	 * 针对用于计数使用的缓存降低指定步长
	 * @param key 关键字
	 * @param delta 降低的步长
	 * @param defaultValue 默认值
	 * @return 计数结果
	 * @throws MemcachedIOException 异常
	 */
	public long decr(String key, final long delta, long defaultValue)
			throws MemcachedIOException;
	
	/**
	 * 给指定的关键字追加缓存
	 * @param key 关键字
	 * @param value 拼接内容
	 * @return 成功为true，失败为false
	 * @throws MemcachedIOException 异常
	 */
	public boolean append(String key,Object value) throws MemcachedIOException;
	
	/**
	 * 刪除全部缓存内容
	 * @throws MemcachedIOException 异常
	 */
	public void flush() throws MemcachedIOException;

	/**
	 * 關閉服務
	 * @throws MemcachedIOException 异常
	 */
	public void shutdown() throws MemcachedIOException;

}
