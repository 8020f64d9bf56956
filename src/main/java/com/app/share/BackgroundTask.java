/*
 * Runs a subclass's call() on a shared pool of 25 threads and reports each stage through
 * overridable hooks on a Handler's thread, which is the main looper unless a handler is set.
 * execute() records the caller's stack and submits a FutureTask that wraps a TaskRunner. The
 * runner posts onPreExecute, runs call(), then posts either onSuccess or an exception path, and
 * finally posts onComplete. Each post blocks the worker until the hook has run, so the hooks run
 * in that order, and a hook that throws has its exception rethrown on the worker. Interrupted
 * exceptions go through handleException and other exceptions go straight to dispatchException; by
 * default both end in onFailure.
 */
package com.app.share;

import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

abstract public class BackgroundTask<ResultT> implements Callable<ResultT> {
	public static final Executor threadPool = Executors.newFixedThreadPool(25);
	
	/**
	 * Defaults to the shared pool; a subclass may replace it before execute().
	 */
	protected Executor executor = threadPool;
	/**
	 * Read when the worker is created inside execute(), so it must be set before then; null
	 * selects the main looper.
	 */
	protected Handler handler;
	protected FutureTask<Void> future;
	protected StackTraceElement[] callerStack;

	/**
	 * Each call builds a new TaskRunner and FutureTask and overwrites future, so the field only
	 * reaches the latest run.
	 */
	public FutureTask<Void> newFuture(){
		future = new FutureTask<Void>(onCreateWorker());
		return future;
	}
	
	public void execute(){
		// The stack captured here is later appended to the trace of any failure, so a log shows
		// where the task was started as well as where it failed.
		executeWithStack(Thread.currentThread().getStackTrace());
	}
	
	protected void executeWithStack(StackTraceElement[] callerStack){
		this.callerStack = callerStack;
		executor.execute(newFuture());
	}
	
	protected void onPreExecute(){
		
	}
	
	protected void onSuccess(ResultT result){
		
	}
	
	protected void handleException(Exception ex){
		dispatchException(ex);
	}
	
	protected void dispatchException(Exception ex){
		onFailure(ex);
	}
	
	protected void onFailure(Throwable failure){
		
	}
	
	protected void onComplete(){
		
	}
	
	public static class TaskRunner<ResultT> implements Callable{
		protected BackgroundTask<ResultT> owner;
		protected Handler handler;
		
		@Override
		public Object call() {
			return executeTask();
		}
		
		public TaskRunner(BackgroundTask<ResultT> owner) {
			this.owner = owner;
			this.handler = owner.handler == null ? new Handler(Looper.getMainLooper()) : owner.handler;
		}
		
		public Void executeTask(){
			try {
				postPreExecute();
				ResultT obj = doInBackground();
				// If onSuccess throws, runOnUiThread rethrows the exception here and it is
				// reported through postException, so a failing success hook still reaches
				// onFailure.
				postSuccess(obj);
			} catch (Exception ex) {
				postException(ex);
			}
			catch (Throwable failure) {
				postFailure(failure);
			}
			finally{
				// Runs after every outcome; an exception thrown by onComplete escapes executeTask
				// and is kept by the FutureTask instead of reaching any hook.
				postComplete();
			}
			
			return null;
		}
		
		protected void postPreExecute(){
			runOnUiThread(new Callable(){
				@Override
				public Object call() {
					owner.onPreExecute();
					return null;
				}
			});
		}
		
		protected ResultT doInBackground() throws Exception{
			return owner.call();
		}
		
		protected void postSuccess(final ResultT result){
			runOnUiThread(new Callable(){

				@Override
				public Object call() {
					owner.onSuccess(result);
					return null;
				}
				
			});
		}

		protected void postException(final Exception ex){
			// Example: a failure with 4 frames and a caller stack of 6 frames gives a 10-frame
			// trace, with the caller's frames last.
			if(owner.callerStack != null) {
				ArrayList<StackTraceElement> callerStackList = new ArrayList<StackTraceElement>(
						Arrays.asList(ex.getStackTrace()));
				callerStackList.addAll(Arrays.asList(owner.callerStack));
				ex.setStackTrace(callerStackList.toArray(new StackTraceElement[callerStackList.size()]));
			}
			runOnUiThread(new Callable() {
				
				@Override
				public Object call() {
					// handleException forwards to dispatchException by default, so both branches
					// reach onFailure unless a subclass overrides one of them.
					if(ex instanceof InterruptedException || ex instanceof InterruptedIOException) {
						owner.handleException(ex);
					}
					else {
						owner.dispatchException(ex);
					}
					return null;
				}
			});
		}
		
		protected void postFailure(final Throwable failure){
			if(owner.callerStack != null) {
				ArrayList<StackTraceElement> callerStackList = new ArrayList<StackTraceElement>(
						Arrays.asList(failure.getStackTrace()));
				callerStackList.addAll(Arrays.asList(owner.callerStack));
				failure.setStackTrace(callerStackList.toArray(new StackTraceElement[callerStackList.size()]));
			}
			runOnUiThread(new Callable(){
				@Override
				public Object call() {
					owner.onFailure(failure);
					return null;
				}
			});
		}
		
		protected void postComplete(){
			runOnUiThread(new Callable(){
				@Override
				public Object call() {
					owner.onComplete();
					return null;
				}
			});
		}
		
		// Runs the callable on the handler's thread and waits for it; its exception is rethrown unchanged
		protected void runOnUiThread(final Callable runnable) {
			// The latch makes the worker wait for the posted callable, and the one-element array
			// carries its exception back across threads.
			final CountDownLatch countDownLatch = new CountDownLatch(1);
			final Exception[] exceptionHolder = new Exception[1];
			handler.post(new Runnable() {			      
			           @Override
				   public void run() {
			              try {
							runnable.call();
						} catch (Exception e) {
							exceptionHolder[0] = e;
						}finally{
			            	  countDownLatch.countDown();
			              }
			           }
			    });
			
			try {
				countDownLatch.await();
			} catch (InterruptedException e) {
				// The InterruptedException is rethrown as is rather than wrapped; await has
				// already cleared the thread's interrupt flag.
				throw rethrowUnchecked(e);
			}
			if(exceptionHolder[0] != null) {
				throw rethrowUnchecked(exceptionHolder[0]);
			}
		}

		// Throws a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
			// The cast is erased, so the original throwable propagates with its own type; the
			// RuntimeException return type only lets callers write throw.
			throw (T) thrown;
		}
	}

	/**
	 * Override this to supply a runner that changes one of the post steps.
	 */
	protected TaskRunner<ResultT> onCreateWorker(){
		return new TaskRunner<ResultT>(this);
	}
}
