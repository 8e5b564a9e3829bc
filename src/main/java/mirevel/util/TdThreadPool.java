/*
 * A ThreadPoolExecutor whose threads above initSize stop after 60 idle seconds.
 */
package mirevel.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TdThreadPool extends ThreadPoolExecutor {
	private TdThreadPool(int initSize, int maxSize, BlockingQueue<Runnable> queue) {
		super(initSize, maxSize, 60, TimeUnit.SECONDS, queue);
	}

	/**
	 * E.g. init 2, max 3 and queue 5: tasks queue once two threads are busy, and a third thread
	 * starts only when the queue is full.
	 */
	public static TdThreadPool createThreadPool(int initSize, int maxSize, int queueSize) {
		return new TdThreadPool(initSize, maxSize, new ArrayBlockingQueue<Runnable>(queueSize));
	}

	/** Without a queue: a task is refused when every thread is busy. */
	public static TdThreadPool createThreadPool(int initSize, int maxSize) {
		// A refused task throws RejectedExecutionException under the default abort policy.
		return new TdThreadPool(initSize, maxSize, new SynchronousQueue<Runnable>());
	}
}
