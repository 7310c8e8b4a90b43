/*
 * Keeps per-table metadata in two memcached clients: the table schema, and a caret-joined history
 * of hash key columns, both keyed by table name. Save methods write these entries. getHashCols
 * reads the hash key entry and removes duplicate columns. When it finds duplicates, it writes the
 * cleaned string back using the CAS token from the same read. clearHashKeys wipes the whole hash
 * key client and hands a failure to a background retry thread. Both clients are only injected
 * through setters, so they must be set before any other call.
 */
package org.lorvalix.jdbc.cache.manage.impl.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.rubyeye.xmemcached.GetsResponse;

import org.apache.log4j.Logger;
import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.jdbc.cache.bean.Table;
import org.lorvalix.jdbc.cache.manage.impl.util.MemCachedUtils;
import org.lorvalix.jdbc.cache.manage.impl.util.ThreadUtils;
import org.lorvalix.memcache.MemcachedClient;
import org.lorvalix.memcache.exception.MemcachedIOException;

/**
 * 表的一些信息以及操作
 * 
 *
 */
public class TableInfoManager {
    private final Logger logger = Logger.getLogger(getClass());
    private MemcachedClient schemaClient;
    //表的散列键
    private MemcachedClient hashKeysClient;

    public TableInfoManager() {
        super();
    }

    public void setSchemaClient(MemcachedClient schemaClient) {
        this.schemaClient = schemaClient;
    }

    public void setHashKeysClient(MemcachedClient hashKeysClient) {
        this.hashKeysClient = hashKeysClient;
    }
    
    /**
     * A null schema or a null hash key is skipped. The hash key goes through
     * MemCachedUtils.addValue, so each save adds to the table's existing caret-separated history
     * rather than replacing it.
     */
    public void saveTableInfo(Table table) throws Exception {
        if(table.getSchema() != null) {
            schemaClient.add(table.getTableName(), table.getSchema());
        }
        if(table.getHashKey() != null) {
            MemCachedUtils.addValue(hashKeysClient, table.getTableName(), table.getHashKey());
        }
    }
    
    public void saveTableHashKey(Table table) throws Exception {
        if(table.getHashKey() != null) {
    	    MemCachedUtils.addValue(hashKeysClient, table.getTableName(), table.getHashKey());
        }
    }

    /**
     * 得到表结构
     * @param table
     * @return
     */
    public Schema getSchema(String table) {
    	try {
	        // A MemcachedIOException is logged at debug level and null is returned, so callers see
	        // a read failure the same way as an absent schema.
	        return (Schema) schemaClient.get(table);
	    } catch(MemcachedIOException e) {
	    	logger.debug("得到表结构失败" + e);
	    	return null;
	    }
    }
    
    /**
     * 得到散列字段，依照时间顺序，越早在最前面
     * @param table
     * @return
     * @throws Exception 
     */
    public List<String> getHashCols(String table) throws Exception {
        // gets is used instead of get because its CAS token is needed for the deduplicated
        // write-back below.
        GetsResponse<Object> value = hashKeysClient.gets(table);
        if(value == null || value.getValue() == null) {
        	return Collections.emptyList();
        }
        boolean needNeaten = false;
        List<String> result = new ArrayList<String>();
        // Only the first occurrence of each column is kept, in stored order. For example, "a^b^a"
        // gives [a, b] and sets needNeaten, and "a^b" is then written back.
        for(String hashCol : ((String)value.getValue()).split("\\^")) {
        	//去掉重复的
        	if(result.contains(hashCol)) {
        		needNeaten = true;
        	} else {
        		result.add(hashCol);
        	}
        }
        if(needNeaten) {
        	StringBuffer buffer = new StringBuffer();
        	for(int i = 0; i < result.size(); i++) {
        		if(i != 0) {
        			buffer.append("^");
        		}
        		buffer.append(result.get(i));
        	}
        	try {
        		// The CAS token from the gets call makes the write apply only if the entry is
        		// unchanged since the read. The cleaned list is returned whether or not the write
        		// happens or throws.
        		hashKeysClient.cas(table, buffer.toString(), value.getCas());
        	} catch(Exception e) {
        	}
        }
    	return result;
    }

    /**
     * flush clears every entry in hashKeysClient. If it throws, a daemon thread calls it again
     * every five seconds until it succeeds.
     */
    public void clearHashKeys() {
    	try {
    		clearHashKeysThrowEx();
    	} catch(Exception e) {
    		logger.debug("清除散列字段失败");
    		ThreadUtils.startRetryTask(new ThreadUtils.Task() {
				@Override
				public void run() throws Exception {
					clearHashKeysThrowEx();
				}
    		});
    	}
    }
    
    private void clearHashKeysThrowEx() throws Exception {
    	hashKeysClient.flush();
    }
    
}
