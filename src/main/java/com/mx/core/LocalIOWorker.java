package com.mx.core;

import com.mx.utils.Log;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * One background daemon thread that runs local I/O jobs in the order they were queued.
 * A job queued with {@link #appendAtFrontOfQueue(Runnable)} runs before those still waiting.
 */
public class LocalIOWorker {

	private static final String LOGTAG = "LocalIOWorker";

	private static final LocalIOWorker sInstance = new LocalIOWorker();

	private final LinkedBlockingDeque<Runnable> mQueue = new LinkedBlockingDeque<Runnable>();

	private LocalIOWorker() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					Runnable job;
					try {
						job = mQueue.takeFirst();
					} catch (InterruptedException e) {
						continue;
					}
					try {
						job.run();
					} catch (Throwable t) {
						Log.i(LOGTAG, "job failed: " + android.util.Log.getStackTraceString(t));
					}
				}
			}
		}, LOGTAG);
		thread.setDaemon(true);
		thread.start();
	}

	public static LocalIOWorker getInstance() {
		return sInstance;
	}

	/** Queues job after the waiting ones. */
	public void append(Runnable job) {
		mQueue.offerLast(job);
	}

	/** Queues job ahead of the waiting ones. */
	public void appendAtFrontOfQueue(Runnable job) {
		mQueue.offerFirst(job);
	}
}
