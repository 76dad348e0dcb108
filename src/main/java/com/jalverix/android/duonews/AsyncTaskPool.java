/*
 * Runs AsyncTasks on its own executor instead of the shared default, capping how many run at once.
 */
package com.jalverix.android.duonews;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Execute les taches qu'on lui donne, au plus maxTasks en meme temps ; les autres attendent leur tour.
 */
public class AsyncTaskPool {

	private final ThreadPoolExecutor executor;

	public AsyncTaskPool(int maxTasks) {
		// Core and max sizes are equal and the queue is unbounded, so no task is ever rejected.
		// With maxTasks 3, five tasks give three running and two queued in order.
		executor = new ThreadPoolExecutor(maxTasks, maxTasks, 1, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// Les threads inactifs s'arretent : un pool oublie ne garde rien en vie
		executor.allowCoreThreadTimeOut(true);
	}

	public <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(executor, params);
	}
}
