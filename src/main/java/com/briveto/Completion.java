/*
 * Carries an error code and data to a callback that runs once complete is called, either inline or
 * on an executor. Subclasses override one of the completion methods: by default the two-argument
 * form falls through to the one-argument form and then to the no-argument form. Setters return
 * this so calls can be chained. An exception thrown by the callback is logged and stored rather
 * than passed back to the caller of complete.
 */
package com.briveto;

import java.util.concurrent.Executor;

public class Completion implements Runnable
{
	private volatile boolean complete = false;
	private String label = null;
	private Executor executor = null;
	private Throwable exception = null;
	private int error;
	private Object data;

	public Completion(int err, Object data, Executor executor)
	{
		this.error = err;
		this.data = data;
		this.executor = executor;
	}

	public Completion(int err, Object data)
	{
		this(err, data, null);
	}

	public Completion(Object data)
	{
		this(0, data, null);
	}

	public Completion(Executor executor)
	{
		this(0, null, executor);
	}

	public Completion()
	{
		this(0, null, null);
	}

	public synchronized boolean isPending()
	{
		return !complete;
	}

	public synchronized boolean isComplete()
	{
		return complete;
	}

	public synchronized Executor getExecutor()
	{
		return executor;
	}

	public synchronized Completion setExecutor(Executor e)
	{
		this.executor = e;
		return this;
	}

	/**
	 *	The completion error.
	 */
	public synchronized int getError()
	{
		return error;
	}

	public synchronized Completion setError(int e)
	{
		error = e;
		return this;
	}

	public synchronized Throwable getException()
	{
		return exception;
	}

	/**
	 * Any earlier error code is replaced with Error.ERROR_UNKNOWN.
	 */
	public synchronized Completion setException(Throwable e)
	{
		exception = e;
		error = Error.ERROR_UNKNOWN;
		return this;
	}

	public synchronized String getLabel()
	{
		return label != null ? label : "";
	}

	public synchronized Completion setLabel(String l)
	{
		label = l;
		return this;
	}
	
	public synchronized Object getData()
	{
		return data;
	}

	public synchronized Completion setData(Object d)
	{
		data = d;
		return this;
	}

	public synchronized void complete()
	{
		complete(getError(), getData());
	}

	public synchronized void complete(int error)
	{
		complete(error, getData());
	}

	public synchronized void complete(int error, Object d)
	{
		// With no executor, the callback runs on the caller's thread while this object's lock is
		// held; with an executor, run is handed off and executes outside the lock.
		setError(error).setData(d);
		if(executor != null)
			executor.execute(this);
		else
			run();
	}

	@Override
	public void run()
	{
		try
		{
			// Set before the callback, so isComplete is true even if the callback throws; the
			// exception is then stored and the error becomes ERROR_UNKNOWN.
			complete = true;
			completion(error, data);
		}
		catch(Throwable e)
		{
			Log.e(this, Log.getStackTraceString(e));
			setException(e);
		}
	}

	public void completion(int error, Object data)
	{
		completion(error);
	}

	public void completion(int error)
	{
		completion();
	}

	public void completion()
	{
	}

	/**
	 * Empty by default, like completion().
	 */
	public void progress(int code, double progress)
	{
	}
}
