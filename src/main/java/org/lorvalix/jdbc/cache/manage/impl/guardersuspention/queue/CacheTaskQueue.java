/*
 * Holds cache tasks in an unbounded first-in first-out blocking queue: producers add without
 * blocking, and a consumer waits in getTask until a task arrives.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.queue;

import java.util.concurrent.LinkedBlockingQueue;

import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task.ICacheTask;

/**
 * 缓存任务队列，服务线程从中等待取任务
 */
public class CacheTaskQueue {

	private LinkedBlockingQueue<ICacheTask> queue = new LinkedBlockingQueue<ICacheTask>();

	public void putTask(ICacheTask task) {
		// A null task throws NullPointerException, since LinkedBlockingQueue rejects nulls.
		queue.add(task);
	}

	/**
	 * 等待并取出一个任务，等待的线程被中断时返回null
	 */
	public ICacheTask getTask() {
		try {
			return queue.take();
		} catch (InterruptedException e) {
			return null;
		}
	}

	public void clear() {
		queue.clear();
	}
}
