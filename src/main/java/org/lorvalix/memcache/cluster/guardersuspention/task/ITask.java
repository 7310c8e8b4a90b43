package org.lorvalix.memcache.cluster.guardersuspention.task;

/**
 * 任务.
 */
public interface ITask {

	/**
	 * 执行任务.
	 */
	void execute();
}
