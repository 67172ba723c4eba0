/*
 * Runs tasks on one shared pool of three daemon threads. Tasks that arrive while all three threads
 * are busy wait in the executor's queue, so up to three tasks run at the same time.
 */
package com.mx.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs background tasks (network) on a small fixed pool of daemon threads.
 */
public class MxTaskManager {

	private static final int POOL_SIZE = 3;

	private static final MxTaskManager sInstance = new MxTaskManager();

	private final ExecutorService mExecutor;

	private MxTaskManager() {
		final AtomicInteger count = new AtomicInteger();
		mExecutor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// Threads are numbered from 1 as the pool creates them. As daemons, they do not
				// keep the VM from exiting.
				Thread t = new Thread(r, "MxTaskManager-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static MxTaskManager getInstance() {
		return sInstance;
	}

	public void execute(Runnable task) {
		mExecutor.execute(task);
	}
}
