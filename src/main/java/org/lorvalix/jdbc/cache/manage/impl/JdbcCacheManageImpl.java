/*
 * Implements the cache manager by answering reads directly from the result manager and handing
 * writes and most clears to a background server thread through a shared task queue. Reads return a
 * lock-error result when the manager is stopped or the lock manager reports the involved tables
 * locked. Writes and clears first take a table lock from the lock manager, attach it to the task
 * and enqueue the task while holding the queue's monitor. The server thread is built on each start
 * with the same queue and managers. Spring must inject the managers and call afterPropertiesSet
 * before use, and after that application status notifications start and stop the cache.
 */
package org.lorvalix.jdbc.cache.manage.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.lorvalix.bsp.listener.observe.ApplicationStatus;
import org.lorvalix.jdbc.cache.bean.CacheResult;
import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.jdbc.cache.bean.Table;
import org.lorvalix.jdbc.cache.exception.TableLockExcetion;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.queue.CacheTaskQueue;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.serverthread.ServerThread;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task.ClearHashCacheTask;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task.ClearRowCacheTask;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task.ClearTableTask;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task.ICacheTask;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task.SetQueryTask;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task.SetResultCacheTask;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task.SetTableTask;
import org.lorvalix.jdbc.cache.manage.impl.initialize.task.InitializeTask;
import org.lorvalix.jdbc.cache.manage.impl.initialize.thread.InitializeThread;
import org.lorvalix.jdbc.cache.manage.impl.lock.LockManager;
import org.lorvalix.jdbc.cache.manage.impl.result.ResultManager;
import org.lorvalix.jdbc.cache.manage.impl.table.TableInfoManager;
import org.lorvalix.jdbc.cache.manage.impl.util.GetKeyUtils;
import org.lorvalix.jdbc.cache.object.MappingCacheQuery;
import org.lorvalix.jdbc.cache.object.MappingResultQuery;
import org.lorvalix.jdbc.cache.object.abstarct.ResultCacheQuery;
import org.lorvalix.jdbc.cache.util.SqlUtil;
import org.lorvalix.util.RowSelection;
import org.springframework.beans.factory.InitializingBean;

public class JdbcCacheManageImpl implements JdbcCacheManage, InitializingBean, Observer {
  private final Logger logger = Logger.getLogger(JdbcCacheManageImpl.class);

  /** 锁信息管理器 **/
  private LockManager lockManager;

  /** 表信息管理器 **/
  private TableInfoManager tableInfoManager;

  /** 结果管理器 **/
  private ResultManager resultManager;

  /** 缓存响应任务队列 **/
  private CacheTaskQueue taskQueue = new CacheTaskQueue();

  /** 缓存服务线程 **/
  private ServerThread serverThread;

  /** 初始化线程任务 **/
  private List<InitializeTask> initializeTaskes = new ArrayList<InitializeTask>();

  /** 初始化线程 **/
  private InitializeThread initializeThread;

  /** 是否启动 **/
  private volatile boolean isStarting = false;

  public void setLockManager(LockManager lockManager) {
    this.lockManager = lockManager;
  }

  public void setTableInfoManager(TableInfoManager tableInfoManager) {
    this.tableInfoManager = tableInfoManager;
  }

  public void setResultManager(ResultManager resultManager) {
    this.resultManager = resultManager;
  }

  /**
   * Replaces the default empty list, which is handed to a new InitializeThread on each start, so a
   * change made while running takes effect at the next start.
   */
  public void setInitializeTaskes(List<InitializeTask> initializeTaskes) {
    this.initializeTaskes = initializeTaskes;
  }

  /**
   * Spring calls this after the setters; only the three managers are checked, because the task
   * list already defaults to an empty list. Registering as an observer is what lets update start
   * and stop the cache.
   */
  public void afterPropertiesSet() throws Exception {
    if (lockManager == null || tableInfoManager == null || resultManager == null)
      throw new RuntimeException("\u5b58\u5728\u672a\u914d\u7f6e\u7684\u5fc5\u8981\u5c5e\u6027");
    ApplicationStatus.getInstance().addObserver(this);
  }

  public void register(ResultCacheQuery query) throws Exception {
    // While stopped this returns silently, so a query registered before start has none of its
    // tables saved by this call.
    if(!isStarting)
      return;
    for (Table table : query.getTables()) {
      tableInfoManager.saveTableInfo(table);
    }
  }

  public Schema getTabelSchema(String table) {
    if(!isStarting)
      return null;
    return tableInfoManager.getSchema(table);
  }

  public CacheResult getQueryCache(MappingCacheQuery queryer, Object[] params, RowSelection selection) {
    // Stopped or locked, callers get the same result that wraps TableLockExcetion rather than
    // null, and the cache is not touched.
    if(!isStarting||lockManager.islocked(queryer.getTables()))
      return new CacheResult(new TableLockExcetion());
    // The key comes from the query and its parameters, and the SQL is rewritten by
    // SqlUtil.getCacheSql before the lookup.
    return resultManager.getQueryCache(GetKeyUtils.getCoreCacheKey(queryer, params), SqlUtil.getCacheSql(queryer.getSql()),
        params, selection);
  }

  public void setQueryCache(MappingCacheQuery queryer, Object[] params, RowSelection selection, Object result) {
    if(!isStarting)
      return;
    // The task is built outside the monitor, and only lock acquisition and enqueueing are
    // serialized, so among these methods tasks enter the queue in the order their table locks were
    // taken.
    ICacheTask task = new SetQueryTask(queryer, params, selection, result);
    synchronized (taskQueue) {
      for (Table table : queryer.getTables()) {
        try {
          // One lock is taken for each table of the query and stored on the task under that
          // table's name.
          task.setTableLock(table.getTableName(), lockManager.lock(table.getTableName()));
        } catch (Exception e) {
          // If any lock request throws, the method logs at debug level and returns without
          // enqueuing, so this write is dropped.
          logger.debug("\u7533\u8bf7\u8868\u9501\u5931\u8d25" + e);
          return;
        }
      }
      taskQueue.putTask(task);
    }
  }

  public CacheResult getResultCache(MappingResultQuery queryer, Object[] params, RowSelection selection) {
    if(!isStarting||lockManager.islocked(queryer.getTables()))
      return new CacheResult(new TableLockExcetion());
    // Unlike getQueryCache, the query object itself is passed on instead of rewritten SQL.
    return resultManager.getResultCache(GetKeyUtils.getCoreCacheKey(queryer, params), queryer, params, selection);
  }

  public void setResultCache(MappingResultQuery queryer, Object[] params, RowSelection selection, Object result) {
    if(!isStarting)
      return;
    ICacheTask task = new SetResultCacheTask(queryer, params, selection, result);
    synchronized (taskQueue) {
      for (Table table : queryer.getTables()) {
        try {
          // Same per-table locking as setQueryCache, and the task is dropped on the first failure.
          task.setTableLock(table.getTableName(), lockManager.lock(table.getTableName()));
        } catch (Exception e) {
          logger.debug("\u7533\u8bf7\u8868\u9501\u5931\u8d25" + e);
          return;
        }
      }
      taskQueue.putTask(task);
    }
  }

  public CacheResult getTableCache(String table, Object[] params) {
    // A single table is checked by name, and the key is built from the table name and its primary
    // key values.
    if(!isStarting||lockManager.islocked(table))
      return new CacheResult(new TableLockExcetion());
    return resultManager.getTableCache(GetKeyUtils.getTableCacheKey(table, params));
  }

  public void setTableCache(String table, Object[] params, Object result) {
    if(!isStarting)
      return;
    ICacheTask task = new SetTableTask(table, params, result);
    try {
      synchronized (taskQueue) {
        // Only one lock is needed here, and it is taken and enqueued under the same monitor as the
        // multi-table writes.
        task.setTableLock(table, lockManager.lock(table));
        taskQueue.putTask(task);
      }
    } catch (Exception e) {
      // A failed lock only drops this write, and the manager keeps running, unlike the clearCache
      // variants.
      logger.debug("\u7533\u8bf7\u8868\u9501\u5931\u8d25" + e);
      return;
    }
  }

  public void setTableCache(String table, Object[][] params, Object[] result) {
    if(!isStarting)
      return;
    ICacheTask task = new SetTableTask(table, params, result);
    try {
      synchronized (taskQueue) {
        // This is the multi-row form: several key arrays and their rows go into one task under a
        // single table lock.
        task.setTableLock(table, lockManager.lock(table));
        taskQueue.putTask(task);
      }
    } catch (Exception e) {
      logger.debug("\u7533\u8bf7\u8868\u9501\u5931\u8d25" + e);
      return;
    }
  }

  public void clearCache(String table, List<Row> clearCache) {
    if(!isStarting)
      return;
    ICacheTask task = new ClearRowCacheTask(table, clearCache);
    try {
      synchronized (taskQueue) {
        task.setTableLock(table, lockManager.lock(table));
        taskQueue.putTask(task);
      }
    } catch (Exception e) {
      // If the lock cannot be taken for a clear, the whole manager is stopped, and because stop
      // empties every cache, no entry that should have been cleared is left behind.
      logger.debug("\u7533\u8bf7\u8868\u9501\u5931\u8d25" + e);
      stop();
      return;
    }
  }

  public void clearCache(String table, Map<String, List<Object>> clearHashValue) {
    if(!isStarting)
      return;
    ICacheTask task = new ClearHashCacheTask(table, clearHashValue);
    try {
      synchronized (taskQueue) {
        task.setTableLock(table, lockManager.lock(table));
        taskQueue.putTask(task);
      }
    } catch (Exception e) {
      // Same failure handling as the row clear: the manager is stopped and all caches are emptied.
      logger.debug("\u7533\u8bf7\u8868\u9501\u5931\u8d25" + e);
      stop();
      return;
    }
  }

  public void clearCache(String table) {
    if(!isStarting)
      return;
    ICacheTask task = new ClearTableTask(table);
    try {
      synchronized (taskQueue) {
        task.setTableLock(table, lockManager.lock(table));
        taskQueue.putTask(task);
      }
    } catch (Exception e) {
      // Same failure handling as the row clear: the manager is stopped and all caches are emptied.
      logger.debug("\u7533\u8bf7\u8868\u9501\u5931\u8d25" + e);
      stop();
      return;
    }
  }

  public void clearCache() {
      // This runs on the caller's thread with no queue, no lock and no running check, and it is
      // also the step stop uses to empty the caches.
      resultManager.clear();
      lockManager.clear();
      tableInfoManager.clearHashKeys();
  }

  /**
   * 描述: 启动方法是同步的,保证与停止动作之间互斥
   */
  public synchronized void start() {
    // Calling start again while running does nothing.
    if (isStarting)
      return;
    // The flag is set before the threads start, so writes that arrive meanwhile are accepted into
    // the queue that the new server thread receives.
    isStarting = true;
    startBackstageThread();
  }

  public void restart() {
    // Each step takes the monitor on its own, so another thread's call can run between stop and
    // start.
    stop();
    start();
  }

  /**
   * 描述: 停止方法同步启动方法,防止在启动过程中发生停止动作造成对象状态不稳定
   */
  public synchronized void stop() {
    if (!isStarting)
      return;
    // The threads are shut down first, then the caches are emptied, and the flag is cleared last.
    stopBackstageThread();
    clearCache();
    isStarting = false;
  }

  public boolean isRunning() {
    return isStarting;
  }

  /** 应用状态变化通知: 1 启动缓存, 2 停止缓存 */
  public void update(Observable o, Object obj) {
    // The object must be an Integer or the cast throws, and any status other than the two handled
    // ones is ignored.
    int status = (Integer) obj;
    switch (status) {
      case ApplicationStatus.STATUS_STARTED:
        start();
        break;
      case ApplicationStatus.STATUS_STOPPING:
        stop();
        break;
    }
  }

  /**
   * 描述:初始化启动服务线程
   */
  private void startBackstageThread() {
    // The queue is emptied so that tasks left from an earlier run are not executed by the new
    // server thread.
    taskQueue.clear();
    serverThread =
        new ServerThread(
            this.taskQueue,
            this.tableInfoManager,
            this.lockManager,
            this.resultManager);
    serverThread.setName("JdbcCacheDomainThread");
    serverThread.start();
    // The initialization thread gets the task list, this manager and the lock manager.
    initializeThread = new InitializeThread(initializeTaskes, this,this.lockManager);
    initializeThread.setName("InitializeThread");
    initializeThread.start();
  }

  private void stopBackstageThread() {
    // Both threads exist here because stop only reaches this after start has created them.
    serverThread.shutdown();
    initializeThread.shutdown();
  }

}
