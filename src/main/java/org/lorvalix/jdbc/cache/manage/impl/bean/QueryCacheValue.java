/*
 * Holds the rows of a multi-table result as a fixed array copied from a list at construction.
 */
package org.lorvalix.jdbc.cache.manage.impl.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <pre>
 * 功能说明:多关联结果的封装.
 * </pre>
 *
 */

public class QueryCacheValue implements Serializable {

  private static final long serialVersionUID = 1L;

  private QueryCache[] values;

  public QueryCacheValue(List<QueryCache> values) {
    super();
    this.values = new QueryCache[values.size()];
    this.values = values.toArray(this.values);
  }

  public QueryCache[] getValues() {
    return values;
  }
  
  /**
   * Flattens every row's table keys into one new list; for example, rows with two keys and one key
   * give three.
   */
  public List<TableCacheKey> getRefTableKeys(){
    List<TableCacheKey> tableKeys=new ArrayList<TableCacheKey>();
    for (QueryCache queryCache : values) {
      tableKeys.addAll(queryCache.getValues());
    }
    return tableKeys;
  }
}
