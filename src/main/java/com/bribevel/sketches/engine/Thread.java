/*
 * A thread whose body is driven by native callbacks. It calls the start callback once, repeats the
 * runloop callback until the flag is set, then calls the cancel callback, each time with the same
 * context value.
 */
package com.bribevel.sketches.engine;

public class Thread extends java.lang.Thread
{
	long threadDidStart;
	long runloop;
	long threadDidCancel;
	long context;
	volatile boolean cancelled;
	
	public Thread(long threadDidStart, long runloop, long threadDidCancel, long context)
	{
		super();
		
		this.threadDidStart = threadDidStart;
		this.runloop = runloop;
		this.threadDidCancel = threadDidCancel;
		this.context = context;
		
		// Starts cancelled, so isStarted reports false until start clears the flag.
		this.cancelled = true;
	}
	
	private native void Call(long callback, long context);
	
	public synchronized void cancel()
	{
		cancelled = true;
	}
	
	public synchronized boolean isStarted()
	{
		return !cancelled;
	}
	
	@Override
	public void run()
	{
		Call(threadDidStart, context);
		
		while(!cancelled)
		{
			Call(runloop, context);
		}
		
		Call(threadDidCancel, context);
	}
	
	static {
		System.loadLibrary("engine");
    }

	@Override
	public synchronized void start()
	{
		cancelled = false;
		super.start();
	}
}
