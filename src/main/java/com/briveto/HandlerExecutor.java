/*
 * Adapts an Android Handler to Executor: execute posts each task to the Handler's Looper thread,
 * optionally after a delay in milliseconds.
 */
package com.briveto;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class HandlerExecutor extends Handler implements Executor {

    public HandlerExecutor(Looper looper) {

        super(looper);
    }

    /**
     * The no-argument form binds to the calling thread's Looper.
     */
    public HandlerExecutor() {

        super();
    }

    public void execute(Runnable command) {

        post(command);
    }

    public void execute(Runnable command, long delay) {

        postDelayed(command, delay);
    }
}
