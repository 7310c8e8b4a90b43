/*
 * Extends a query cache value with paging data: the page size, start position and count given at
 * construction, read back through getters, while the rows stay in the parent class.
 */
package org.lorvalix.jdbc.cache.manage.impl.bean;

import java.util.List;

/**
 * 
 * <pre>
 * 功能说明:对单一查询结果进行封装,加入分页大小、起始位置与总数几个属性
 * </pre>
 *
 */

public class PageCacheValue extends QueryCacheValue{
  private static final long serialVersionUID = 1L;
  private int pageSize;
  private int start;
  private int count;
  public PageCacheValue(List<QueryCache> values, int pageSize, int start,
      int count) {
    super(values);
    this.count=count;
    this.pageSize=pageSize;
    this.start=start;
  }
  public int getCount() {
    return count;
  }
  public int getPageSize() {
    return pageSize;
  }
  public int getStart() {
    return start;
  }
}
