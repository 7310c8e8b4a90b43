/*
 * Abstract DAO base that adds a settable JdbcCacheManage reference on top of BaseJdbcDao.
 */
package org.lorvalix.jdbc.cache.domain;

import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.util.domain.BaseJdbcDao;

public abstract class CachejdbcDao extends BaseJdbcDao  {
	/**
	 * Stays null until setCacheManager is called.
	 */
	private JdbcCacheManage cacheManager = null;

	public JdbcCacheManage getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(JdbcCacheManage cacheManager) {
		this.cacheManager = cacheManager;
	}
}
