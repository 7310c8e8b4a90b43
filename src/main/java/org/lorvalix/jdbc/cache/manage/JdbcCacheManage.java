package org.lorvalix.jdbc.cache.manage;

import java.util.List;
import java.util.Map;

import org.lorvalix.jdbc.cache.bean.CacheResult;
import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.jdbc.cache.object.MappingCacheQuery;
import org.lorvalix.jdbc.cache.object.MappingResultQuery;
import org.lorvalix.jdbc.cache.object.abstarct.ResultCacheQuery;
import org.lorvalix.util.RowSelection;

/**
 * 
 * <pre>
 * 功能说明:缓存管理接口,此接口管理缓存所有操作,包括缓存管理器的运行必要的五元组注册.
 * 使用说明:此接口提供缓存具体作业API,此缓存管理器应在spring容器加载后进行初始化,因此如果
 * 有可能需要缓存管理器启动后执行的业务,应该使用spring的加载机制.只需要保证此缓存管理器
 * 作为更低的依赖其他业务晚于此缓存管理器被调用即可.
 * </pre>
 *
 */

public interface JdbcCacheManage {

  /**
   * 描述: 启动缓存管理器
   */
  public void start();

  /**
   * 描述: 重启缓存管理器
   */
  public void restart();

  /**
   * 描述: 停止缓存管理器
   */
  public void stop();

  /**
   * 描述: 返回当前缓存工作情况
   * 
   * @return 缓存管理器是否在运行
   */
  public boolean isRunning();

  /**
   * 
   * 描述:注册查询的结果集的五元素,使其继承ResultCacheQuery方便服用代码.
   * 实现说明:注册时对查询所使用的表调用tableInfoManager.saveTableInfo();
   * 参数说明：@param query
   * 参数说明：@throws Exception
   */
  public void register(ResultCacheQuery query) throws Exception;



  /**
   * 
   * 描述: 与结果查询互为互补.用来获取构成查询的单表结构信息
   * 参数说明：@param tableKey 表名称
   * 参数说明：@return Schema 单表结构信息,缓存管理器未启动时为null
   */
  public Schema getTabelSchema(String tableKey);

  /**
   * 
   * 描述: 用来查看一条查询结果表的缓存
   * 参数说明：@param queryId 要查询的结果对象
   * 参数说明：@param queryKeys 查询的参数
   * 参数说明：@param selection 数据选择过滤信息
   */
  public CacheResult getQueryCache(MappingCacheQuery queryId, Object[] queryKeys, RowSelection selection);

  /**
   * Stores a query result for these parameters and selection. It is ignored while the manager is
   * not running. The write is queued and applied by the server thread, so an immediate
   * getQueryCache may still miss it. getQueryCache returns a TableLockExcetion result whenever any
   * of the query's tables is reported locked, and this write takes a lock on each of those tables.
   */
  public void setQueryCache(MappingCacheQuery queryId, Object[] queryKeys, RowSelection selection, Object values);

  /**
   * 描述: 查询途径的延续,相对于QueryCache的ID,结果查询用上指代更加确切的SQL语句指向
   * 
   * @param queryId 结果查询对象
   * @param queryKeys 数据库参数化查询的参数
   * @param selection 数据选择过滤信息
   * @return CacheResult 封装共享结果对象,使用时必须使用判断类型再强制类型转换
   */
  public CacheResult getResultCache(MappingResultQuery queryId, Object[] queryKeys, RowSelection selection);

  /**
   * 描述: 设置一条新的查询结果
   * 
   * @param queryId 结果查询对象
   * @param queryKeys 查询的参数
   * @param selection 查询的分页信息,以此来构造完整的结果
   * @param values 将被缓存的数据对象,如果修改缓存对象前也保留在内存中,则一定要对缓存对象进行拷贝.
   */
  public void setResultCache(MappingResultQuery queryId, Object[] queryKeys, RowSelection selection, Object values);

  /**
   * 描述: 获取单表缓存
   * 
   * @param string 表名称
   * @param tablePks 表的主键列表值
   * @return CacheResult 封装共享结果对象
   */
  public CacheResult getTableCache(String string, Object[] tablePks);

  /**
   * 描述: 以单表方式设置单表缓存
   * 
   * @param string 表名称
   * @param tablePks 单表主键数据数组
   * @param values 数据库行数据
   */
  public void setTableCache(String string, Object[] tablePks, Object values);

  /**
   * 描述: 以多表方式设置单表缓存
   * 
   * @param string 表名称
   * @param tablePks 单表主键数据数组
   * @param values 数据库行数据
   */
  public void setTableCache(String string, Object[][] tablePks, Object[] values);

  /**
   * 
   * 描述: 通过此方法按行刷新表缓存
   */
  public void clearCache(String table, List<Row> rows);

  /**
   * 
   * 描述: 通过此方法刷新hash索引,这种索引一般都是结果表的索引
   * 参数说明：@param table 表名称
   * 参数说明：@param hashValues hash索引值
   */
  public void clearCache(String table, Map<String, List<Object>> hashValues);

  /**
   * 描述: 刷新整表缓存
   * 
   * @param tableName 当前表
   */
  public void clearCache(String tableName);

  /**
   * 描述: 刷新缓存
   */
  public void clearCache();

}
