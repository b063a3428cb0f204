/*
 * Holds one HandlerExecutor bound to the main looper and hands it out both as a Handler and as an
 * Executor; run posts a task to the main thread through it.
 */
package com.briveto;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainLoop {
  private static HandlerExecutor mainHandler = new HandlerExecutor(Looper.getMainLooper());;
  
  public static Handler getHandler() {
    return mainHandler;
  }
  
  public static Executor getExecutor() {
    return mainHandler;
  }
  
  public static void run(Runnable runnable) {
    getHandler().post(runnable);
  }
  
}
