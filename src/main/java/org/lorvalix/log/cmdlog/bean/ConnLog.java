/*
 * Records one database connection used within a CmdLog: its open and close times, isolation level,
 * data source name and the SqlLog entries for statements run on it. It points back to its CmdLog
 * only through the cmdLogId string that callers set, not through an object reference.
 */
package org.lorvalix.log.cmdlog.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库连接日志记录类
 */
public class ConnLog implements Serializable {

	private static final long serialVersionUID = 1L;
	
	//数据库连接日志编号（30位数字）
	private final String logId = getId();
	//开始连接数据库的时间
	private long startTime;
	//数据库连接断开的时间
	private long endTime;
	//CmdLog主键
	private String cmdLogId;
	//访问日志编号
	private String securityLogId;
	//连接数据库的隔离级别
	private int isolationLevel;
    //对应CmdLog所产生的SQL指令列表
	private List<SqlLog> sqlLogList = new ArrayList<SqlLog>();
	//服务器编号
	private String serverId;
	//名称
    private String dataSource;

	public String getLogId() {
		return logId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getCmdLogId() {
		return cmdLogId;
	}

	public void setCmdLogId(String cmdLogId) {
		this.cmdLogId = cmdLogId;
	}

	public String getSecurityLogId() {
		return securityLogId;
	}

	public void setSecurityLogId(String securityLogId) {
		this.securityLogId = securityLogId;
	}

	public int getIsolationLevel() {
		return isolationLevel;
	}

	public void setIsolationLevel(int isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	/**
	 * Returns the live list, so changes made through it alter this record; addSqlLog appends in
	 * call order.
	 */
	public List<SqlLog> getSqlLogList() {
		return sqlLogList;
	}
	
	public void addSqlLog(SqlLog sqlLog) {
		sqlLogList.add(sqlLog);
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	//随机生成一个30位的logId
	private String getId() {
		// Same scheme as CmdLog: 30 random digits 0 to 9, drawn once at construction and kept as a
		// string so leading zeros survive.
		StringBuffer logId = new StringBuffer();
		int key;
		for (int i = 0; i < 30; i++) {
			key = (int) (Math.random() * 10);
			logId.append(key);
		}
		return logId.toString();
	}
	
}
