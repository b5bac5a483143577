/*
 * Base for queued work: run skips cancelled tasks, calls execute, then onComplete only if execute
 * returned normally; anything thrown goes to onFailure.
 */
package com.lanvafen.v8launcher;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class PoolableTask implements Runnable {
	// message id used to hand a finished task over to the main thread
	public static final int CALLBACK_ON_COMPLETE	= 0x10000;
	
	private static AtomicInteger idSource = new AtomicInteger();
	
	protected Context context				= null;
	protected final int id;
	
	private boolean running					= false;
	private boolean cancelled				= false;
	
	public PoolableTask() {
		// One shared atomic counter gives each instance a distinct id.
		id = idSource.getAndAdd( 1 );
	}
	
	protected abstract void execute();
	
	protected void onFailure() {
		
	}
	
	protected void onComplete() {
		
	}

	@Override
	public void run() {
		if ( cancelled ) {
			return;
		}

		try {
			running = true;
			execute();
			running = false;
			onComplete();
		} catch ( Throwable t ) {
			// A throw from onComplete also lands here, so onFailure can follow a successful
			// execute.
			running = false;
			onFailure();
		}
	}
}
