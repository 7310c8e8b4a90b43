/*
 * Records one SQL statement: its text, its parameter values and SqlParameter types, the free JVM
 * memory noted for it, and the id of its CmdLog. Callers set every value except logId, which is
 * drawn at construction.
 */
package org.lorvalix.log.cmdlog.bean;

import java.io.Serializable;
import java.util.List;

import org.lorvalix.commons.jdbc.core.SqlParameter;

/**
 * 每个数据库操作的执行情况(执行的数据库命令)
 */
public class SqlLog implements Serializable {

	private static final long serialVersionUID = 1L;
	
	//数据库操作日志编号（30位数字）
	private final String logId = getId();
	//执行的数据库命令
	private String sql;
	//执行该数据库操作的JVM剩余内存
	private long free_memory;
	//服务器名称
	private String serverId;
	//参数
	private List<?> params;
	//类型
	private List<SqlParameter> types;
	//cmdLogId主键
	private String cmdLogId;
	
	public String getLogId() {
		return logId;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public long getFree_memory() {
		return free_memory;
	}

	public void setFree_memory(long free_memory) {
		this.free_memory = free_memory;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public List<?> getParams() {
		return params;
	}

	/**
	 * Stores the given list reference itself, so later changes to the caller's list show up here;
	 * params and types are separate lists, and nothing checks that their sizes match.
	 */
	public void setParams(List<?> params) {
		this.params = params;
	}

	public List<SqlParameter> getTypes() {
		return types;
	}

	public void setTypes(List<SqlParameter> types) {
		this.types = types;
	}

	public String getCmdLogId() {
		return cmdLogId;
	}

	public void setCmdLogId(String cmdLogId) {
		this.cmdLogId = cmdLogId;
	}

	//随机生成一个30位的logId
	private String getId() {
		StringBuffer logId = new StringBuffer();
		int key;
		for (int i = 0; i < 30; i++) {
			key = (int) (Math.random() * 10);
			logId.append(key);
		}
		return logId.toString();
	}
	
}
