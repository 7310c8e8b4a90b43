/*
 * Runs work on daemon threads, either once or retried until it completes without throwing.
 */
package org.lorvalix.jdbc.cache.manage.impl.util;

public class ThreadUtils {
    public static void startTask(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
    
    public static void startRetryTask(Task task) {
    	Thread thread = getRetryThread(task);
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Returns an unstarted thread. It calls task.run and stops once the call returns normally, and
     * after each exception it sleeps 5000 ms and tries again.
     */
    public static Thread getRetryThread(final Task task) {
    	Thread thread = new Thread() {
			@Override
			public void run() {
				while(true) {
					try {
						task.run();
						break;
					} catch(Exception e) {
						//重试
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
			}
    	};
    	return thread;
    }
    
    /**
     * Unlike Runnable, run may throw checked exceptions, which the retry loop catches.
     */
    public static interface Task {
    	void run() throws Exception;
    }
}
