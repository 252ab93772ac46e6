package com.alridor.android.whereleb.data;

import com.alridor.android.whereleb.lib.WorkQueue;

/**
 * this class manages the application threads, it contains a threadpool for executing
 * jobs of several types, the enum WorkerType is used for different job (thread executor pools),
 * this manager ensure that we arrange how many threads we wanna use and what's the job of each 
 * thread as well.  
 */
public class ThreadManager {

	public enum WorkerType {
		DETAILS,
		DISPLAYLIST,
		FILECACHE
	}

	/**
	 * Each queue is created with 3. Jobs in one queue never wait behind jobs in the other.
	 */
	private WorkQueue detailsQueue = new WorkQueue(3);
	private WorkQueue displayListQueue = new WorkQueue(3);
	

	/**
	 * Package-private, so instances come only from within this package.
	 */
	ThreadManager() {

	}
	/**
	 * Add a an object to a worker queue that implement Runnable interface, this object will be queued and run some time later.
	 * The worker type passed as a parameter is used to choose the queue upon which the object will be added to.
	 * @param runnable is a class that implements Runnable interface.
	 * @param wType is the type of worker queue.
	 */
	public void addWorker(Runnable runnable, WorkerType wType) {
		// Only DETAILS and DISPLAYLIST have queues. Any other type, including FILECACHE, is
		// silently ignored.
		if (wType == WorkerType.DETAILS)
			detailsQueue.execute(runnable, false);
		else if (wType == WorkerType.DISPLAYLIST)
			displayListQueue.execute(runnable, false);
	}
	
	/**
	 * This method is similar to addWorker, but the worker object is queued with priority.
	 * @param runnable is a class that implements Runnable interface.
	 * @param wType is the type of worker queue.
	 */
	public void addPriorityWorker(Runnable runnable, WorkerType wType) {
		// Same dispatch as addWorker, but passes true so WorkQueue treats the job as a priority
		// job.
		if (wType == WorkerType.DETAILS)
			detailsQueue.execute(runnable, true);
		else if (wType == WorkerType.DISPLAYLIST)
			displayListQueue.execute(runnable, true);
	}
	
	/**
	 * Clear a queue using its type
	 * @param wType is the type of worker queue.
	 */
	public void clearWorkers(WorkerType wType) {
		// Affects only the named queue. Other types, including FILECACHE, do nothing.
		if (wType == WorkerType.DETAILS)
			detailsQueue.clearWorkers();
		else if (wType == WorkerType.DISPLAYLIST)
			displayListQueue.clearWorkers();
	}
}
