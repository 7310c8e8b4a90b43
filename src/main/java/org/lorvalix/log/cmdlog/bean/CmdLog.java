/*
 * Holds the record of one DAO method call: caller details, start and end times, JVM memory
 * snapshots, SQL counters and the ConnLog entries added during the call, each of which holds its
 * own SqlLog entries. The logId is drawn once when the object is built, and callers set every
 * other value. No value here is computed from another, so runTime, connNumber and the counters
 * change only when callers update them.
 */
package org.lorvalix.log.cmdlog.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录每个操作的数据库命令执行情况
 */
public class CmdLog implements Serializable {

	/**
	 * Fixed serialization version id; when a record is read back, logId comes from the stream,
	 * because deserialization runs no field initializers of this class.
	 */
	private static final long serialVersionUID = 1L;
	
	//dao方法执行的日志编号（30位数字）
	private final String logId = getId();
	//操作的bean id
	private String beanId;
	//操作的bean中方法名
	private String method;
	//开始执行该DAO方法时间
	private long startTime;
	//执行该DAO方法结束时间
	private long endTime;
	//类名及全限定名
	private String beanClass;
	//访问系统记录的访问编号
	private String securityLogId;
	//连接次数
	private int connNumber = 0;
	//当前执行的dao方法花费的时间
	private int runTime;
	//url
	private String url;
	//执行该dao方法的功能编号
	private String functionId;
	//操作人账号
	private String username;
	//操作人IP
	private String ip;
	//线程id
	private String threadId;
	//执行该dao方法结束时线程数量
	private long currentthreads;
	//执行该dao方法开始时jvm内存大小
	private long start_max_memory;
	//执行该dao方法开始时jvm剩余内存大小
	private long start_free_memory;
	//执行该dao方法结束时jvm内存大小
	private long end_max_memory;
	//执行该dao方法结束时jvm剩余内存大小
	private long end_free_memory;
	//执行该dao方法过程中所有的connection
	private List<ConnLog> connLogList = new ArrayList<ConnLog>();
    //服务器名称
    private String serverId;
        
    //查询SQL次数
    private int sqls;
    //操作SQL次数
    private int sqls_w;
    //选择SQL次数
    private int sqls_r;
    //查询数据返回的数据条数
    private int lines_w;
    //插入信息和更新信息时所操作的数据条数
    private int lines_r;
    //选择的数据条数
    private int line_select;
    
	public String getLogId() {
		return logId;
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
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

	public String getBeanClass() {
		return beanClass;
	}

	public void setBeanClass(String beanClass) {
		this.beanClass = beanClass;
	}

	public String getSecurityLogId() {
		return securityLogId;
	}

	public void setSecurityLogId(String securityLogId) {
		this.securityLogId = securityLogId;
	}

	public int getConnNumber() {
		return this.connNumber;
	}

	/**
	 * connNumber changes only here; it has no setter and no link to connLogList, so after two
	 * calls it reads 2 even if no ConnLog was added.
	 */
	public void increaseConnNumber() {
		this.connNumber++;
	}

	public int getRunTime() {
		return runTime;
	}

	public void setRunTime(int runTime) {
		this.runTime = runTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFunctionId() {
		return functionId;
	}

	public void setFunctionId(String functionId) {
		this.functionId = functionId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public long getCurrentthreads() {
		return currentthreads;
	}

	public void setCurrentthreads(long currentthreads) {
		this.currentthreads = currentthreads;
	}

	public long getStart_max_memory() {
		return start_max_memory;
	}

	public void setStart_max_memory(long start_max_memory) {
		this.start_max_memory = start_max_memory;
	}

	public long getStart_free_memory() {
		return start_free_memory;
	}

	public void setStart_free_memory(long start_free_memory) {
		this.start_free_memory = start_free_memory;
	}

	public long getEnd_max_memory() {
		return end_max_memory;
	}

	public void setEnd_max_memory(long end_max_memory) {
		this.end_max_memory = end_max_memory;
	}

	public long getEnd_free_memory() {
		return end_free_memory;
	}

	public void setEnd_free_memory(long end_free_memory) {
		this.end_free_memory = end_free_memory;
	}

	/**
	 * Returns the live list, not a copy, so entries added or removed through it change this record
	 * directly.
	 */
	public List<ConnLog> getConnLogList() {
		return connLogList;
	}

	/**
	 * Passes index straight to List.get, so an index below 0 or not less than the list size throws
	 * IndexOutOfBoundsException.
	 */
	public ConnLog getConnLog(int index) {
		return connLogList.get(index);
	}
	
	/**
	 * Appends in call order and accepts duplicates or null; the list's order is the only order
	 * kept between connections.
	 */
	public void addConnLog(ConnLog connLog) {
		connLogList.add(connLog);
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public int getSqls() {
		return sqls;
	}

	public void setSqls(int sqls) {
		this.sqls = sqls;
	}

	public int getSqls_w() {
		return sqls_w;
	}

	public void setSqls_w(int sqls_w) {
		this.sqls_w = sqls_w;
	}

	public int getSqls_r() {
		return sqls_r;
	}

	public void setSqls_r(int sqls_r) {
		this.sqls_r = sqls_r;
	}

	public int getLines_w() {
		return lines_w;
	}

	public void setLines_w(int lines_w) {
		this.lines_w = lines_w;
	}

	public int getLines_r() {
		return lines_r;
	}

	public void setLines_r(int lines_r) {
		this.lines_r = lines_r;
	}

	public int getLine_select() {
		return line_select;
	}

	public void setLine_select(int line_select) {
		this.line_select = line_select;
	}
	
	//随机生成一个30位的logId
	private String getId() {
		// Runs from the logId field initializer while the object is still being built; it reads no
		// other field, so field order does not affect it.
		StringBuffer logId = new StringBuffer();
		int key;
		for (int i = 0; i < 30; i++) {
			// Math.random() lies in [0, 1), so times 10 truncated gives a digit 0 to 9, e.g. 0.734
			// gives 7.
			key = (int) (Math.random() * 10);
			// Digits are appended as characters, so leading zeros are kept and the result is
			// always exactly 30 characters, more digits than a long can hold.
			logId.append(key);
		}
		return logId.toString();
	}
	
}
