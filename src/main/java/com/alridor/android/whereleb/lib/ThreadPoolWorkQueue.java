/*
 * Runs submitted Runnables on a fixed set of worker threads that share one Vector queue. execute
 * puts an item at the head or the tail and wakes one worker. Each worker waits on the queue's
 * monitor, takes the head item under the lock and runs it outside the lock. clearWorkers drops
 * every pending item but cannot stop items already running.
 */
package com.alridor.android.whereleb.lib;

import java.util.Vector;

/**
 * Fixed pool of nThreads threads, all started in the constructor and never stopped, that serve
 * items in queue order.
 */
public class ThreadPoolWorkQueue 
{
    private final PoolWorker[] threads;
    
    /**
     * Every read and write of the queue happens inside synchronized(queue), which is also the
     * monitor the workers wait on.
     */
    private final Vector<Runnable> queue;

    public ThreadPoolWorkQueue( int nThreads ) 
    {
        // List of pending work items        
        this.queue = new Vector<Runnable>();

        // Thread pool initialization
        this.threads = new PoolWorker[ nThreads ];
        for ( int i = 0; i < nThreads; i++ ) 
        {
        	threads[i] = new PoolWorker();
        	threads[i].start();
        }
    }
    
    public void clearWorkers()
    {
    	synchronized( queue )
    	{
    		queue.clear();
    		// Wakes one waiting worker, which finds the queue empty and waits again.
    		queue.notify();
    	}
    }
    
    /**
     * Adds a work request to the queue. 
     * A thread in the pool will process it asynchronously.
     *
     * @param r the runnable to process asynchronously
     */
    public void execute( Runnable r, boolean addToTop ) 
    {
    	synchronized( queue )
    	{
    		// Items added to the top run before everything already queued, so several such items
    		// run newest first.
    		if( addToTop == true )
    			this.queue.add( 0, r );
    		else
    			this.queue.addElement( r );
    		
    		// Wakes one idle worker per item added.
    		queue.notify();
    	}
    }

    // Inner class Worker Thread
    private class PoolWorker extends Thread 
    {
        @Override
		public void run() 
        {
            Runnable r;
            
            while (true) 
            {
            	synchronized( queue )
            	{
            		// Rechecks in a loop because a wake-up can find the queue empty, after
            		// clearWorkers or after another worker took the item. Interrupts are ignored,
            		// so the thread keeps waiting.
            		while( queue.isEmpty() )
            		{
            			try
            			{
            				queue.wait();
            			}
            			catch( InterruptedException e )
            			{

            			}
            		}
            		
            		// The item is taken under the lock but run outside it, so other workers can
            		// dequeue while this one is busy.
            		r = queue.firstElement();
            		// Removing index 0 is what makes the queue first in, first out for items added
            		// at the tail.
            		queue.removeElementAt( 0 );
            	}
            	
            	// Exceptions are swallowed so that one failing item does not end this pool thread.
            	try
            	{
	            	// Run the asynchronous work
	                r.run();                  
            	}
                catch( RuntimeException e )
                {
                	// You might want to log something here
                }
                catch( Exception e )
                {

                }
            }
        }
    }
}
