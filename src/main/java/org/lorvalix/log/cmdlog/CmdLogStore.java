/*
 * Writes a finished CmdLog through two log4j loggers, each only when its debug level is enabled.
 * url_conn receives one summary line per request with connection totals and the CmdLog counters.
 * url_conn_sql receives a nested trace: URL_START, then for each connection CONN_START, one SQL
 * line per statement and CONN_END, then URL_END. ConnectionMonitor creates ConnLogs only while
 * url_conn_sql is enabled, so with only url_conn on, the summary shows CONN_TIMES=0.
 */
package org.lorvalix.log.cmdlog;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.lorvalix.log.cmdlog.bean.CmdLog;
import org.lorvalix.log.cmdlog.bean.ConnLog;
import org.lorvalix.log.cmdlog.bean.SqlLog;

public class CmdLogStore
{
  private static Logger url_conn = Logger.getLogger("url_conn");

  private static Logger url_conn_sql = Logger.getLogger("url_conn_sql");
  /**
   * Shared by all writers; S prints milliseconds unpadded, so 5 ms shows as ,5 and 123 ms as ,123.
   */
  private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S");

  public static boolean isConnLogAble()
  {
    return url_conn.isDebugEnabled(); }

  public static boolean isSqlLogAble() {
    return url_conn_sql.isDebugEnabled(); }

  // formatter非线程安全，同一时刻只输出一个请求的日志
  public static synchronized void storeLog(CmdLog log) {
    if (isConnLogAble()) {
      storeConnLog(log);
    }
    if (isSqlLogAble())
      storeSqlLog(log);
  }

  private static void storeConnLog(CmdLog log)
  {
    long sumConnTime = 0L;
    long sumTransTime = 0L;
    int connTimes = 0;
    int transTimes = 0;
    // Each ConnLog's time is end minus start, and those at READ_COMMITTED or higher also count as
    // transactional. For example, 30 ms at READ_COMMITTED plus 10 ms at NONE gives CONN_TIME=40,
    // CONN_TIMES=2, CONN_TRANS_TIME=30 and CONN_TRANS_TIMES=1.
    for (int i = 0; i < log.getConnLogList().size(); i++) {
      ConnLog connlog = log.getConnLogList().get(i);
      long connTime = connlog.getEndTime() - connlog.getStartTime();
      sumConnTime += connTime;
      connTimes++;
      // The level is the one read at open or set by an odd-numbered setTransactionIsolation call,
      // not necessarily the level in force at close.
      if (connlog.getIsolationLevel() >= Connection.TRANSACTION_READ_COMMITTED) {
        sumTransTime += connTime;
        transTimes++;
      }
    }

    StringBuffer sb = new StringBuffer();

    sb.append("[URL]");
    sb.append("[SRV_ID=" + log.getServerId() + "]");
    sb.append("[URL=" + log.getUrl() + "]");

    sb.append("[CUR_LOAD=" + log.getCurrentthreads() + "]");
    sb.append("[FUNCTION_ID=" + log.getFunctionId() + "]");
    sb.append("[USER=" + log.getUsername() + "]");
    sb.append("[CLIENT_IP=" + log.getIp() + "]");
    sb.append("[THREAD=" + log.getThreadId() + "]");
    sb.append("[TIME0=" + formatter.format(new Date(log.getStartTime())) + "]");
    sb.append("[TIME1=" + formatter.format(new Date(log.getEndTime())) + "]");

    sb.append("[CONN_TIME=" + sumConnTime + "]");
    sb.append("[CONN_TIMES=" + connTimes + "]");
    sb.append("[CONN_TRANS_TIME=" + sumTransTime + "]");
    sb.append("[CONN_TRANS_TIMES=" + transTimes + "]");
    sb.append("[SQLS=" + log.getSqls() + "]");
    sb.append("[SQLS_W=" + log.getSqls_w() + "]");
    sb.append("[SQLS_R=" + log.getSqls_r() + "]");
    sb.append("[LINES_W=" + log.getLines_w() + "]");
    sb.append("[LINES_R=" + log.getLines_r() + "]");
    sb.append("[LINE_SELECT=" + log.getLine_select() + "]");
    sb.append("[CMD_LOG_ID=" + log.getLogId() + "]");

    url_conn.debug(sb.toString());
  }

  private static void storeSqlLog(CmdLog log) {
    StringBuffer sb = new StringBuffer();
    sb.append("[URL_START]");
    sb.append("[URL=" + log.getUrl() + "]");
    sb.append("[SRV_ID=" + log.getServerId() + "]");
    sb.append("[FUNCTION_ID=" + log.getFunctionId() + "]");
    sb.append("[USER=" + log.getUsername() + "]");
    sb.append("[CLIENT_IP=" + log.getIp() + "]");
    sb.append("[THREAD=" + log.getThreadId() + "]");
    sb.append("[TIME=" + formatter.format(new Date(log.getStartTime())) + "]");
    sb.append("[MAX_MEMORY=" + log.getStart_max_memory() + "]");
    sb.append("[FREE_MEMORY=" + log.getStart_free_memory() + "]");
    sb.append("[CMD_LOG_ID=" + log.getLogId() + "]");
    url_conn_sql.debug(sb.toString());

    for (int i = 0; i < log.getConnLogList().size(); i++) {
      // Resolves to the ConnLog overload, not the synchronized CmdLog entry point.
      storeLog(log.getConnLogList().get(i));
    }

    sb = new StringBuffer();
    sb.append("[URL_END]");
    sb.append("[SRV_ID=" + log.getServerId() + "]");
    sb.append("[TIME=" + formatter.format(new Date(log.getEndTime())) + "]");
    sb.append("[MAX_MEMORY=" + log.getEnd_max_memory() + "]");
    sb.append("[FREE_MEMORY=" + log.getEnd_free_memory() + "]");
    sb.append("[CMD_LOG_ID=" + log.getLogId() + "]");
    url_conn_sql.debug(sb.toString());
  }

  private static void storeLog(ConnLog log) {
    StringBuffer sb = new StringBuffer();
    sb.append("[CONN_START]");
    sb.append("[SRV_ID=" + log.getServerId() + "]");
    sb.append("[TIME=" + formatter.format(new Date(log.getStartTime())) + "]");
    sb.append("[ISOLATION=" + log.getIsolationLevel() + "]");
    sb.append("[DATA_SOURCE=" + log.getDataSource() + "]");
    sb.append("[CMD_LOG_ID=" + log.getCmdLogId() + "]");
    sb.append("[CONN_LOG_ID=" + log.getLogId() + "]");
    url_conn_sql.debug(sb.toString());

    for (int i = 0; i < log.getSqlLogList().size(); i++) {
      SqlLog sqlLog = log.getSqlLogList().get(i);
      // The CmdLog id is copied from the connection onto each SqlLog here, since the statement
      // creator does not set it.
      sqlLog.setCmdLogId(log.getCmdLogId());
      storeLog(sqlLog);
    }

    sb = new StringBuffer();
    sb.append("[CONN_END]");
    sb.append("[SRV_ID=" + log.getServerId() + "]");
    sb.append("[TIME=" + formatter.format(new Date(log.getEndTime())) + "]");
    sb.append("[CMD_LOG_ID=" + log.getCmdLogId() + "]");
    sb.append("[CONN_LOG_ID=" + log.getLogId() + "]");
    url_conn_sql.debug(sb.toString());
  }

  private static void storeLog(SqlLog log) {
    StringBuffer sb = new StringBuffer();
    sb.append("[SQL]");
    // Left out when the server.uid system property was unset when the statement was built.
    if (log.getServerId() != null) {
      sb.append("[SRV_ID=" + log.getServerId() + "]");
    }
    sb.append("[SQL=" + log.getSql() + "]");
    // Parameters print through the list's toString, e.g. :params={[1, abc]}.
    if (log.getParams() != null) {
      sb.append(":params={");
      sb.append(log.getParams());
      sb.append("}");
    }
    if (log.getTypes() != null) {
      // Types print as java.sql.Types codes, e.g. VARCHAR then INTEGER gives :types={[12,4]}.
      sb.append(":types={[");
      for (int i = 0; i < log.getTypes().size(); i++) {
        if (i > 0) {
          sb.append(",");
        }
        sb.append(log.getTypes().get(i).getSqlType());
      }
      sb.append("]}");
    }
    sb.append("[FREE_MEMORY=" + log.getFree_memory() + "]");
    sb.append("[CMD_LOG_ID=" + log.getCmdLogId() + "]");
    url_conn_sql.debug(sb.toString());
  }
}
