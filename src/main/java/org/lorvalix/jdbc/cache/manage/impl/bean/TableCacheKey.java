/*
 * Pairs a table name with primary key values and renders them as a string key that isBelongTo can
 * test against a table name.
 */
package org.lorvalix.jdbc.cache.manage.impl.bean;

import java.io.Serializable;

/**
 * 
 * <pre>
 * 功能说明:对表数据键值对的封装
 * 使用说明:每行数据需要设定一个关键键值,键值 与数据库值不同的是,这里因为要增加虚拟表,因此
 * 其本身没有真正结构,所以,没有结构与值的区分
 * </pre>
 *
 */

public class TableCacheKey implements Serializable{

  private static final long serialVersionUID = 1L;
  private String tableName;
  private Object[] keyValue;
  
  public TableCacheKey(String tableName, Object[] keyValue) {
    super();
    this.tableName = tableName;
    this.keyValue = keyValue;
  }
  
  public String getTableName() {
    return tableName;
  }
  
  public Object[] getKeyValue() {
    return keyValue;
  }
  
  @Override
  public String toString(){
    StringBuffer buffer=new StringBuffer(tableName);
    for (Object tmp : keyValue) {
      buffer.append("__").append(tmp);
    }
    return buffer.toString().replace(" ", "%20");
  }
  
  /**
   * Turns %20 back into spaces and compares the part before the first "__" with the table, so
   * orders__7 belongs to orders; a null key throws inside the try and yields false.
   */
  public static boolean isBelongTo(String tableKey,String table){
    try{
      tableKey=tableKey.replace("%20", " ");
      return tableKey.split("__")[0].equals(table)?true:false;
    }catch (Exception e) {
      return false;
    }
  }
}
