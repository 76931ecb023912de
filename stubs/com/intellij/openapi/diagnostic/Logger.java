/*
 * Stand-in for the IDE platform's logger: the members this plug-in calls, handed on to
 * java.util.logging (debug is FINE, warn is WARNING, error is SEVERE).
 */
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public class Logger {
  private final java.util.logging.Logger myLogger;

  private Logger(final java.util.logging.Logger logger) {
    myLogger = logger;
  }

  public static Logger getInstance(final String category) {
    return new Logger(java.util.logging.Logger.getLogger(category));
  }

  public boolean isDebugEnabled() {
    return myLogger.isLoggable(Level.FINE);
  }

  public void debug(final String message) {
    myLogger.fine(message);
  }

  public void debug(final Throwable t) {
    debug(String.valueOf(t), t);
  }

  public void debug(final String message, final Throwable t) {
    myLogger.log(Level.FINE, message, t);
  }

  public void warn(final String message) {
    myLogger.warning(message);
  }

  public void warnAndDebugDetails(final String message, final Throwable t) {
    warn(message + ": " + t);
    debug(t);
  }

  public void error(final String message) {
    myLogger.severe(message);
  }
}
