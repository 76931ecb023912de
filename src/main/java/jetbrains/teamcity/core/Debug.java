package jetbrains.teamcity.core;

import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Log categories of the plug-in. Each category names its loggers "jetbrains.teamcity.<category>.<class>",
 * so a category is switched on by the level of its logger.
 */
public final class Debug {
  public enum Category {
    DEBUG_TEAMCITY, DEBUG_PLATFORM, DEBUG_VCS, DEBUG_VCS_DETAIL, DEBUG_PATCHER, PERFORMANCE_VCS;

    @NotNull
    public Logger getLogger(@NotNull final Class<?> aClass) {
      return Logger.getInstance("jetbrains.teamcity." + name().toLowerCase() + "." + aClass.getName());
    }

    /**
     * Starts timing the named work.
     */
    @NotNull
    public TimestampMarker marker(@NotNull final String name) {
      return new TimestampMarker(getLogger(TimestampMarker.class), name);
    }
  }

  /**
   * Reports the time passed since it was made.
   */
  public static final class TimestampMarker {
    private final Logger myLogger;
    private final String myName;
    private final long myStart = System.currentTimeMillis();

    private TimestampMarker(@NotNull final Logger logger, @NotNull final String name) {
      myLogger = logger;
      myName = name;
    }

    /**
     * Starts timing a part of this marker's work.
     */
    @NotNull
    public TimestampMarker createChild() {
      return new TimestampMarker(myLogger, myName);
    }

    public void report(@NotNull final String what) {
      myLogger.debug(myName + ": " + what + " in " + (System.currentTimeMillis() - myStart) + " ms");
    }
  }
}
