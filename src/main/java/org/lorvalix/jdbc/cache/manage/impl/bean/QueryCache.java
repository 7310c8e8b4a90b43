/*
 * Collects, in insertion order, the table and key pairs that make up one cached row; each
 * setKeyValue call appends a TableCacheKey without a duplicate check, and getValues returns the
 * list itself.
 */
package org.lorvalix.jdbc.cache.manage.impl.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <pre>
 * 功能说明:对关联关系及数值行的封装类
 * 使用说明:在建立缓存关系时,将不同的数据关系的表进行封装,并设置管理键值进行维护
 * </pre>
 *
 */

public class QueryCache implements Serializable{

  private static final long serialVersionUID = 1L;
  
  protected List<TableCacheKey> values=new ArrayList<TableCacheKey>();

  public List<TableCacheKey> getValues() {
    return values;
  }

  public void setKeyValue(String tableName, Object[] primaryKeyValues) {
    values.add(new TableCacheKey(tableName,primaryKeyValues));
  }
}
