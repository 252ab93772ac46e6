package com.alridor.android.whereleb.lib;

public class SingleWorker
{
	private Object result = null;
	private Thread workingThread = null;
	
	public interface SingleWorkerRunnable
	{
		public Object run( Object arg );
	}

	private SingleWorkerRunnable workerRunnable = null;
	
	public SingleWorker( SingleWorkerRunnable runnable )
	{
		this.workerRunnable = runnable;
	}
	
	/**
	 * Runs the worker on a background thread and blocks the caller for up to 60 seconds. A caller
	 * arriving while a thread is alive joins that thread instead of starting another, and all
	 * waiting callers read the same shared result field.
	 */
	public Object StartWork( final Object param )
	{
		Thread th = null;
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					SingleWorker.this.result = workerRunnable.run( param );
				}
				catch( Exception e )
				{
					// A failed call gives null, not an earlier call's result
					SingleWorker.this.result = null;
				}
			}
		};
	
		synchronized( this )
		{
			if( workingThread == null || workingThread.isAlive() == false )
			{
				workingThread = new Thread( runnable );
				workingThread.start();
			}
			
			th = workingThread;
		}

		try
		{
			// After the timeout, result is returned whether or not the worker finished, so it may
			// be null or left over from an earlier call.
			th.join( 60000 );
		}
		catch( Exception e )
		{
			
		}
		
		synchronized( this )
		{
			// Only the thread this caller joined; one another caller started since keeps running
			if( workingThread == th )
				workingThread = null;
		}
	
		return result;
	}
}
