/*
 * Runs subclass work, catching anything thrown and passing it to handleException, which logs the
 * stack trace unless overridden.
 */
package com.briveto;

public abstract class SafeRunnable implements Runnable {

    protected void handleException(Throwable e) {
        Log.e(this, Log.getStackTraceString(e));
    }

    protected void safeRun() {
    }

    protected void safeRunThrows() throws Throwable {
        safeRun();
    }

    public void run() {
        try {
            safeRunThrows();
        } catch (Throwable e) {
            handleException(e);
        }
    }
}
