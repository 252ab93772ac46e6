package com.alridor.android.whereleb.lib;

import java.util.Vector;

/**
 * Starts a new thread per work item while fewer than maxCount are running and keeps the rest
 * pending. With maxCount zero or less, items are queued but never run.
 */
public class WorkQueue
{
	/**
	 * Number of worker threads currently running, guarded by the queue lock.
	 */
	private int count;
	private int maxCount = 0;
    private final Vector<Runnable> queue;

    public WorkQueue( int maxCount ) 
    {
    	this.count = 0;
    	this.maxCount = maxCount;
        // List of pending work items        
        this.queue = new Vector<Runnable>();
    }
    
    
    /**
     * Drops only the pending items; workers already running are left to finish.
     */
    public void clearWorkers()
    {
    	synchronized( queue )
    	{
    		queue.clear();
    		queue.notify();
    	}
    }
    
    /**
     * Callers hold the queue lock here, and the lock is reentrant, so the increment stays atomic
     * with the dequeue that chose this worker.
     */
    private void runWorker( final Runnable worker )
    {
    	synchronized( queue )
    	{
    		count++;
    	}    	
   		
   		// Assign worker to a thread    		
   		Runnable runnable = new Runnable()
   		{
   			public void run()
   			{
   				try
   				{
   					worker.run();
   				}
   				catch( RuntimeException e )
   				{
   					// You might want to log something here
   				}
   				catch( Exception e )
   				{
   					// You might want to log something here
   				}   				
   				finally
   				{
   					// Release the slot and start the next pending worker, if any
   					synchronized( queue )
   					{
   						WorkQueue.this.count--;
   						if( queue.size() > 0 && WorkQueue.this.count < WorkQueue.this.maxCount )
   						{
   							Runnable w = queue.firstElement();
   							queue.removeElementAt( 0 );
   							runWorker( w );
   						}
   					}   					
   				}
   			}
   		};
   		
   		// Dispatch work to pool
   		Thread th = new Thread( runnable );
   		th.start();
    }
    
    /**
     * Adds a work request to the queue. 
     * A thread will process it asynchronously.
     *
     * @param worker the runnable to process asynchronously
     */
    public void execute( final Runnable worker, boolean addToTop ) 
    {
    	synchronized( queue )
    	{
    		if( addToTop == true )
    			this.queue.add( 0, worker );
    		else
    			this.queue.addElement( worker );
    		
    		// Starts the head of the queue, not necessarily the item just added. With addToTop
    		// false, an older item runs first.
    		if( this.count < this.maxCount )
    		{
    			Runnable w = queue.firstElement();
    			queue.removeElementAt( 0 );
    			
    			this.runWorker( w );
    		}
    	}
    }
}
