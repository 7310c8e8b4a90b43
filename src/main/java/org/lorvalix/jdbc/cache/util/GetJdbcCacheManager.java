/*
 * Looks up the cache manager bean from the component container by the name in property
 * jdbc.JdbcCacheManage.bean, and keeps the first non-null result in a static field for later
 * calls.
 */
package org.lorvalix.jdbc.cache.util;

import org.apache.log4j.Logger;
import org.lorvalix.commons.jdbc.util.PropertyConfigure;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.waf.ComponentFactory;

/**
 * 从waf容器中获取JdbcCacheManage
 */
public class GetJdbcCacheManager {
    private static final Logger logger = Logger.getLogger(GetJdbcCacheManager.class);
    private static JdbcCacheManage jdbcCacheManage;

    public static JdbcCacheManage getJdbcCacheManager() {
        if (jdbcCacheManage != null)
            return jdbcCacheManage;
        try {
            jdbcCacheManage = (JdbcCacheManage) ComponentFactory
                    .getBean(PropertyConfigure.getString("jdbc.JdbcCacheManage.bean", ""));
            return jdbcCacheManage;
        }catch (Exception e) {
            // On failure the field is left null and the error is logged only at debug level, so
            // the next call repeats the lookup.
            logger.debug("无法得到JdbcCacheManage实例"+e);
            return null;
        }
    }
}
