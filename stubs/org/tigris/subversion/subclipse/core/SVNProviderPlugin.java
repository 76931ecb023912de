/*
 * Stand-in for the Subclipse core plug-in singleton: its client manager, its status cache, the
 * repository provider id and the console logging switch.
 */
package org.tigris.subversion.subclipse.core;

import org.tigris.subversion.subclipse.core.status.StatusCacheManager;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;

public class SVNProviderPlugin {
  public static final String ID = "org.tigris.subversion.subclipse.core";
  /**
   * Created when the class loads, not started by the platform like Subclipse's plug-in activator,
   * so getPlugin never gives null here.
   */
  private static final SVNProviderPlugin ourPlugin = new SVNProviderPlugin();
  static volatile boolean ourConsoleLogging = true;

  private final SVNClientManager myClientManager = new SVNClientManager();
  private final StatusCacheManager myStatusCacheManager = new StatusCacheManager();

  public static SVNProviderPlugin getPlugin() {
    return ourPlugin;
  }

  public static String getTypeId() {
    return ID + ".svnnature";
  }

  public static void disableConsoleLogging() {
    ourConsoleLogging = false;
  }

  public static void enableConsoleLogging() {
    ourConsoleLogging = true;
  }

  public SVNClientManager getSVNClientManager() {
    return myClientManager;
  }

  public ISVNClientAdapter getSVNClient() throws SVNException {
    return myClientManager.getSVNClient();
  }

  public StatusCacheManager getStatusCacheManager() {
    return myStatusCacheManager;
  }
}
