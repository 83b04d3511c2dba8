/*
 * A singleton logger whose level sits in one volatile field, read on each call. A message is
 * printed only when its priority is at least that level, which starts at warnings. Patterns are
 * formatted only when arguments are given.
 */
package com.rentavik.lib.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The library's logger: messages are MessageFormat patterns, written to the Android log when their
 * priority reaches the level that RentavikView.setLogLevel sets.
 */
public final class LoggerExt {

  private static final LoggerExt INSTANCE = new LoggerExt();

  private volatile int mLevel = Log.WARN;

  private LoggerExt() {
  }

  public static LoggerExt getInstance() {
    return INSTANCE;
  }

  public void setLevel(int level) {
    mLevel = level;
  }

  public void logDebug(String tag, String pattern, Object... args) {
    log(Log.DEBUG, tag, pattern, args);
  }

  public void logInfo(String tag, String pattern, Object... args) {
    log(Log.INFO, tag, pattern, args);
  }

  public void logWarning(String tag, String pattern, Object... args) {
    log(Log.WARN, tag, pattern, args);
  }

  public void logError(String tag, String pattern, Object... args) {
    log(Log.ERROR, tag, pattern, args);
  }

  public void logThrowable(String tag, Throwable throwable) {
    if (Log.ERROR >= mLevel) {
      Log.e(tag, throwable.toString(), throwable);
    }
  }

  private void log(int priority, String tag, String pattern, Object... args) {
    if (priority >= mLevel) {
      // With no arguments the pattern is printed as it stands, so quotes and braces in it need no
      // MessageFormat escaping. Example: at level WARN, logInfo is dropped and logError is
      // printed.
      Log.println(priority, tag, args.length == 0 ? pattern : MessageFormat.format(pattern, args));
    }
  }
}
