/*
 * Runs work on several threads and waits for threads to finish. All waitUntilFinished overloads
 * end in the five-argument version. It builds a ThreadWaiter that can start the threads, then
 * polls isAlive every sleep_time milliseconds until none is alive and finally calls the callback;
 * in blocking mode this runs on the caller's thread, otherwise on the waiter's own thread.
 * runLambdas creates num_threads IteratorThreads that pull items from one shared iterator, then
 * hands them to that waiter. runWithTimeOut runs a Supplier on a RunnerThread and polls every 10
 * ms for a result, an error or the deadline.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.Supplier;

public class ThreadUtils
{
	public static abstract class CancellableThread extends Thread
	{
		public abstract void cancel();
	}
	
	public static void waitUntilFinished(Collection<? extends Thread> threads)
	{
		waitUntilFinished(threads,(ThreadsFinishedCallback)null);
	}
	
	public static void waitUntilFinished(Collection<? extends Thread> threads, ThreadsFinishedCallback callback)
	{
		waitUntilFinished(threads,false,callback);
	}
	
	public static void waitUntilFinished(Collection<? extends Thread> threads, boolean start)
	{
		waitUntilFinished(threads,start,(ThreadsFinishedCallback)null);
	}
	
	public static void waitUntilFinished(Collection<? extends Thread> threads, boolean start, ThreadsFinishedCallback callback)
	{
		// Default poll interval is 500 milliseconds.
		waitUntilFinished(threads,start,500,callback);
	}
	
	public static void waitUntilFinished(Collection<? extends Thread> threads, boolean start, int sleep_time)
	{
		waitUntilFinished(threads,start,sleep_time,(ThreadsFinishedCallback)null);
	}
	
	/**
	 * Holds the arguments of one wait; doit does the polling, and run lets the same logic execute
	 * on this thread for non-blocking waits.
	 */
	static class ThreadWaiter extends Thread
	{
		boolean start;
		Collection<? extends Thread> threads;
		int sleep_time;
		ThreadsFinishedCallback callback;
		
		ThreadWaiter(Collection<? extends Thread> threads, boolean start, int sleep_time, ThreadsFinishedCallback callback)
		{
			this.start = start;
			this.threads = threads;
			this.sleep_time = sleep_time;
			this.callback = callback;
		}
		
		public void doit(boolean in_thread)
		{
			if(start)
				for(Thread t : threads)
					t.start();
			
			int i=0; int n=threads.size();
			boolean running = true;
			while(running)
			{
				// Each pass assumes done and sets running again on the first live thread found, so
				// the loop ends only when every thread has stopped.
				running = false;
				for(Thread t : threads)
					if(t.isAlive())
					{
						running = true;
						break;
					}
				
				if(!running)
					break;
				
				try
				{
					if(!in_thread)
						Thread.sleep(sleep_time);
					else
						this.sleep(sleep_time);
				}
				catch(InterruptedException iex)
				{
					// An interrupt ends the wait early; the callback below is still invoked even
					// though some threads may still be alive.
					break;
				}
			}
			// The callback receives the same collection it was waiting on.
			if(callback != null)
				callback.ready(threads);
		}
		
		public void run()
		{
			doit(true);
		}
	}
	
	public static class IteratorThread extends Thread
	{
		/**
		 * Reporting is on only when report_after_n is positive; runLambdas overloads without it
		 * pass -1, which turns all logging off.
		 */
		Logger log = LogConfig.getLogger();
		int nprocessed = 0;
		Iterator it;
		DataHandler handler;
		int report_after_n;
		public IteratorThread(Iterator it, DataHandler handler, int report_after_n)
		{
			this.it = it; this.handler = handler;
			this.report_after_n = report_after_n;
		}
		
		@Override
		public void run()
		{
			if(report_after_n > 0)
				log.info("lambda thread %s started",getId());
			while(true)
			{
				Object data = null;
				// Locking on the shared iterator makes the hasNext/next pair one step across
				// threads; without it two threads could both see one remaining item and one next()
				// call would fail.
				synchronized(it)
				{
					if(it.hasNext())
						data = it.next();
					else
						break;
				}
				// Null elements are taken from the iterator but never passed to the handler.
				if(data == null)
					continue;
				handler.handle(data);
				// nprocessed is only incremented when reporting is on, because of the
				// short-circuit; with report_after_n 100 a line is logged after items 100, 200 and
				// so on.
				if(report_after_n > 0 && ++nprocessed % report_after_n == 0)
					log.info("%s processed %d data sets",getId(),nprocessed);
			}
			if(report_after_n > 0)
				log.info("%s finished processed %d data sets",getId(),nprocessed);
		}
	}
	@FunctionalInterface
	public interface DataHandler<E>
	{
		void handle(E data);
	}
	
	@FunctionalInterface
	public interface DataHandlerFactory<E>
	{
		DataHandler<E> createHandler();
	}
	
	public static <E> void runLambdas(Collection<E> data, DataHandler<E> function, int num_threads)
	{
		Iterator<E> it = data.iterator();
		// sleep_time 0 makes the waiter poll isAlive without pausing, and the call blocks until
		// all items are handled.
		runLambdas(it,function,num_threads,0,true,-1,null);
	}
	
	public static <E> void runLambdas(Iterator<E> it, DataHandler<E> function, int num_threads)
	{
		runLambdas(it,function,num_threads,0,true,-1,null);
	}
	
	public static <E> void runLambdas(Collection<E> data, DataHandler<E> function, int num_threads, int sleep_time, boolean blocking, int report_after_n, ThreadsFinishedCallback callback)
	{
		Iterator<E> it = data.iterator();
		runLambdas(it,function,num_threads,sleep_time,blocking,report_after_n,callback);
	}
	
	public static <E> void runLambdas(Iterator<E> data, DataHandler<E> function, int num_threads, int sleep_time, boolean blocking, int report_after_n, ThreadsFinishedCallback callback)
	{
		// One handler instance is shared by all threads here, so it is called concurrently; the
		// factory variant below gives each thread its own handler.
		Vector<IteratorThread> threads =new Vector<IteratorThread>();
		for(int i=0;i<num_threads;i++)
			threads.add(new IteratorThread(data,function,report_after_n));
		waitUntilFinished(threads, true, sleep_time,blocking,callback);
	}
	
	public static <E> void runLambdas(Collection<E> data, DataHandlerFactory<E> factory, int num_threads, int sleep_time, boolean blocking, int report_after_n, ThreadsFinishedCallback callback)
	{
		Iterator<E> it = data.iterator();
		runLambdas(it,factory,num_threads, sleep_time,blocking,report_after_n,callback);
	}
		
	public static <E> void runLambdas(Iterator<E> data, DataHandlerFactory<E> factory, int num_threads, int sleep_time, boolean blocking, int report_after_n, ThreadsFinishedCallback callback)
	{
		Vector<IteratorThread> threads =new Vector<IteratorThread>();
		for(int i=0;i<num_threads;i++)
			threads.add(new IteratorThread(data,factory.createHandler(),report_after_n));
		waitUntilFinished(threads, true, sleep_time,blocking,callback);
	}
	
	public static void waitUntilFinished(Collection<? extends Thread> threads, boolean start, int sleep_time, ThreadsFinishedCallback callback)
	{
		waitUntilFinished(threads, start, sleep_time, true, callback);
	}
	
	public static void waitUntilFinished(Collection<? extends Thread> threads, boolean start, int sleep_time, boolean blocking,ThreadsFinishedCallback callback)
	{
		ThreadWaiter tw = new ThreadWaiter(threads,start,sleep_time,callback);
		if(blocking)
			tw.doit(false);
		else
			tw.start();
	}
	
	public interface ThreadsFinishedCallback
	{
		public void ready(Collection<? extends Thread> threads);
	}
	
	/**
	 * Runs the job once and keeps either its return value or the exception it threw;
	 * runWithTimeOut reads both fields from another thread.
	 */
	static class RunnerThread<T> extends Thread
	{
		T result;
		Supplier<T> job;
		Exception error;

		RunnerThread(Supplier<T> job)
		{
			this.job = job;
		}

		public void run()
		{
			try
			{
				result = job.get();
			}
			catch (Exception e)
			{
				error = e;
			}
		}
	}
	public static <T> T runWithTimeOut(Supplier<T> job, long timeout)
	{
		return runWithTimeOut(job,timeout,null);
	}
	
	public static <T> T runWithTimeOut(Supplier<T> job, long timeout, T default_return_value)
	{
		RunnerThread<T> rt = new RunnerThread<T>(job);
		rt.start();
		long start = System.currentTimeMillis();
		// A job that returns null looks unfinished, so the loop waits for the full timeout before
		// returning.
		while (rt.result == null && rt.error == null)
		{
			long c = System.currentTimeMillis();
			// With timeout 1000 the thread is stopped at the first 10 ms poll at least 1000 ms
			// after start.
			if (c - start >= timeout)
			{
				// After stopping, a non-null default is returned at once; with a null default the
				// loop breaks and rt.result is returned below.
				rt.stop();
				if(default_return_value != null)
					return default_return_value;
				break;
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException iex)
			{
				// On interrupt the job is left running and whatever result exists so far is
				// returned.
				break;
			}
		}
		if (rt.error != null)
		{
			// The job's exception is rethrown wrapped in a RuntimeException on the caller's
			// thread.
			throw new RuntimeException(rt.error);
		}
		return rt.result;
	}
}
