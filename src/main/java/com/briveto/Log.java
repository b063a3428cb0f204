/*
 * Static logging front end: each level method writes to android.util.Log and, after redirect has
 * opened a file, also appends a "level/tag:message" line to that file. Tags come from TAG, which
 * accepts a String, a Class or any other object. The single LOG flag gates all five level methods.
 * The formatted debug overloads pad their missing arguments with nulls and funnel into the
 * five-argument version. The level methods are synchronized on the class, so their writes to the
 * shared file writer happen one at a time.
 */
package com.briveto;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileWriter;
import java.io.PrintWriter;

class Log {
  private static boolean LOG = true;
  private static PrintWriter logFile = null;

  public static void enable(boolean enabled) {
    LOG = enabled;
  }

  /**
   * The file is opened in append mode. If opening fails, the error goes to the Android log and
   * logFile keeps its previous value, because the assignment runs only after the constructor
   * succeeds.
   */
  public static void redirect(String filename) {
    try {
      android.util.Log.i("Log", "redirecting to " + filename);
      logFile = new PrintWriter(new FileWriter(filename, true));
    } catch(Throwable ex) {
      android.util.Log.e("Log", Log.getStackTraceString(ex));
    }
  }

  /**
   * An anonymous class has an empty simple name, so the binary name is cut instead:
   * "com.briveto.Foo$1" has a digit after the last '$', giving "Foo". If the character after '$'
   * is not a digit, the text after the last '$' is used.
   */
  public static String TAG(Object obj) {
    String name;
    if(obj instanceof String) {
      name = (String)obj;
    } else {
      Class cls = obj instanceof Class ? (Class)obj : obj.getClass();
      name = cls.getSimpleName();
      if(name.isEmpty()) {
        name = cls.getName();
        int idx = name.lastIndexOf('$');
        name = idx > -1 ? (Character.isDigit(name.charAt(idx+1)) ?
            name.substring(name.lastIndexOf('.')+1, idx) :
            name.substring(idx+1)) :
            name.substring(name.lastIndexOf('.')+1);
      }
    }
    return name;
  }

  private static void logf(String level, String tag, String msg) {
    if(logFile != null) {
      // The flush after each line puts the message in the file right away instead of leaving it in
      // the writer's buffer.
      logFile.printf("%s/%s:%s%n", level, tag, msg).flush();
    }
  }

  public synchronized static void e(Object obj, String msg) {
    if(LOG) {
      android.util.Log.e(TAG(obj), msg);
      logf("E", TAG(obj), msg);
    }
  }

  public synchronized static void w(Object obj, String msg) {
    if(LOG) {
      android.util.Log.w(TAG(obj), msg);
      logf("W", TAG(obj), msg);
    }
  }

  public synchronized static void i(Object obj, String msg) {
    if(LOG) {
      android.util.Log.i(TAG(obj), msg);
      logf("I", TAG(obj), msg);
    }
  }

  public synchronized static void d(Object obj, String msg) {
    if(LOG) {
      android.util.Log.d(TAG(obj), msg);
      logf("D", TAG(obj), msg);
    }
  }

  public synchronized static void v(Object obj, String msg) {
    if(LOG) {
      android.util.Log.v(TAG(obj), msg);
      logf("V", TAG(obj), msg);
    }
  }

  public static Integer wrap(int x) { return Integer.valueOf(x); }
  public static Boolean wrap(boolean x) { return Boolean.valueOf(x); }
  public static Long wrap(long x) { return Long.valueOf(x); }
  public static Double wrap(double x) { return Double.valueOf(x); }
  /**
   * A null becomes the literal text "null", and any other object is rendered by Util.toString.
   */
  public static String wrap(Object x) { return x == null ? "null" : Util.toString(x); }

  /**
   * String.format ignores extra arguments, so the trailing nulls are harmless: "%d items" with
   * arg1 = 5 gives "5 items". A formatting error, such as a mismatched conversion, is logged with
   * the format string instead of being thrown.
   */
  public synchronized static void d(Object obj, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
    try {
      d(obj, String.format(format, arg1, arg2, arg3, arg4, arg5));
    } catch(Throwable ex) {
      d(obj, "error: " + ex + "in '" + format + "'");
    }
  }
  public synchronized static void d(Object obj, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
    d(obj, format, arg1, arg2, arg3, arg4, null);
  }
  public synchronized static void d(Object obj, String format, Object arg1, Object arg2, Object arg3) {
    d(obj, format, arg1, arg2, arg3, null, null);
  }
  public synchronized static void d(Object obj, String format, Object arg1) {
    d(obj, format, arg1, null, null, null, null);
  }
  public synchronized static void d(Object obj, String format, Object arg1, Object arg2) {
    d(obj, format, arg1, arg2, null, null, null);
  }

  public static String getStackTraceString(Throwable ex) {
    return android.util.Log.getStackTraceString(ex);
  }

  /**
   * A missing action is shown as "(null)", and the extras, which may be null, are passed to
   * Util.toString as they are.
   */
  public static String getIntentString(Intent intent) {
    Bundle extras = intent.getExtras();
    return String.format("action=%s, extras=%s",
        intent.getAction() != null ? intent.getAction() : "(null)", Util.toString(extras));
  }

}
