/*
 * REST command whose methods start, stop, restart, check and flush the JDBC cache manager, each
 * replying with an XML message under code "0000". Every method first fetches the manager through
 * getJdbcCacheManager. If none is configured, a RestRuntimeException with code "0001" is thrown
 * before any response is written.
 */
package org.lorvalix.jdbc.cache.cmd;

import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.util.GetJdbcCacheManager;
import org.lorvalix.rest.RestMultiCmd;
import org.lorvalix.rest.RestRuntimeException;
import org.lorvalix.util.ResponseTool;

/**
 * 数据库缓存管理cmd
 * 
 * 
 */
public class CacheCmd extends RestMultiCmd {
	private static final long serialVersionUID = 1L;

	/**
	 * 开启缓存
	 * 
	 * @throws Exception ex
	 */
	public void start() throws Exception {
		getJdbcCacheManager().start();
		ResponseTool.writeXml("0000", "\t启动数据库缓存成功!", null, this.getResponse());
	}

	/**
	 * 关闭缓存
	 * 
	 * @throws Exception ex
	 */
	public void stop() throws Exception {
		this.getJdbcCacheManager().stop();
		ResponseTool.writeXml("0000", "\t停止数据库缓存成功!", null, this.getResponse());
	}

	/**
	 * 判断缓存是否运行中
	 * 
	 * @throws Exception ex
	 */
	public void isRunning() throws Exception {
		// Both states answer with code "0000", so only the message text tells running from
		// stopped.
		if (this.getJdbcCacheManager().isRunning()) {
			ResponseTool.writeXml("0000", "\t数据库缓存正在运行!", null, this.getResponse());
		} else {
			ResponseTool.writeXml("0000", "\t数据库缓存已经停止!", null, this.getResponse());
		}
	}

	/**
	 * 重新启动缓存
	 * 
	 * @throws Exception ex
	 */
	public void restart() throws Exception {
		this.getJdbcCacheManager().restart();
		ResponseTool.writeXml("0000", "\t重启数据库缓存成功!", null, this.getResponse());
	}

	/**
	 * 清楚某个表的缓存
	 * 
	 * @throws Exception ex
	 */
	public void flushtable(String table) throws Exception {
		// Clears only the named table's cache and echoes that name in the reply.
		this.getJdbcCacheManager().clearCache(table);
		ResponseTool.writeXml("0000", new StringBuilder("清除数据库表").append(table).append("缓存成功!").toString(), null, this.getResponse());
	}

	/**
	 * 清楚所有缓存
	 * 
	 * @throws Exception ex
	 */
	public void flush() throws Exception {
		this.getJdbcCacheManager().clearCache();
		ResponseTool.writeXml("0000", "清除数据库缓存成功!", null, this.getResponse());
	}

	private JdbcCacheManage getJdbcCacheManager() {
		// Looked up again on every call rather than held in a field.
		JdbcCacheManage jdbcCacheManager = GetJdbcCacheManager.getJdbcCacheManager();
		if (jdbcCacheManager == null) {
			throw new RestRuntimeException("0001", "未配置数据库缓存管理Bean");
		}
		return jdbcCacheManager;
	}

}
