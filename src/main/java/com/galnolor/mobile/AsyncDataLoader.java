/*
 * Runs a load in three steps: onPreExecute on the calling thread, doInBackground on one worker
 * thread, then onPostExecute posted to the main looper. The inprogress flag is set at the start
 * and cleared only after onPostExecute returns. With a single-thread executor, overlapping execute
 * calls queue up and run one after another.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncDataLoader<Result>
{
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final AtomicBoolean inprogress = new AtomicBoolean(false);
	protected final Context context;

	public AsyncDataLoader(final Context context){ this.context = context; }

	protected abstract void onPreExecute();
	protected abstract Result doInBackground();
	protected abstract void onPostExecute(final Result result);

	public synchronized void execute(){
		inprogress.set(true);
		onPreExecute();
		executor.execute(new Runnable(){
			@Override
			public void run(){
				final Result result = doInBackground();
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					@Override
					public void run(){
						onPostExecute(result);
						inprogress.set(false);
					}
				});
			}
		});
	}

	public void executeAtomic(){
		// Skips the call while a load is still in progress; the check and the start are separate
		// steps.
		if( !isInprogress() ) execute();
	}

	public void shutDown(){
		// Interrupts the worker; after this, execute throws RejectedExecutionException.
		executor.shutdownNow();
	}

	public boolean isCancelled(){
		// Becomes true as soon as shutdown is requested, before the worker has finished.
		return executor.isTerminated() || executor.isShutdown();
	}

	public boolean isInprogress(){ return inprogress.get(); }

}
