/*
 * Stand-in for the Subclipse core's client manager: hands out svnClientAdapter's command line
 * clients, logging the svn commands they run (at FINE) while console logging is on.
 */
package org.tigris.subversion.subclipse.core;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNNotifyListener;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientAdapterFactory;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNInfoUnversioned;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNStatusUnversioned;
import org.tigris.subversion.svnclientadapter.commandline.CmdLineClientAdapterFactory;

public class SVNClientManager {
  private static final Logger CONSOLE = Logger.getLogger(SVNProviderPlugin.ID + ".console");

  /**
   * Always creates a new command line client, whatever client interface Subclipse's preferences
   * choose; Subclipse's own manager can also hand out JavaHL or SVNKit clients.
   */
  public ISVNClientAdapter getSVNClient() throws SVNException {
    final ISVNClientAdapter client;
    try {
      synchronized (SVNClientManager.class) {
        if (!SVNClientAdapterFactory.isSVNClientAvailable(CmdLineClientAdapterFactory.COMMANDLINE_CLIENT)) {
          CmdLineClientAdapterFactory.setup();
        }
      }
      client = SVNClientAdapterFactory.createSVNClient(CmdLineClientAdapterFactory.COMMANDLINE_CLIENT);
    } catch (SVNClientException e) {
      throw SVNException.wrapException(e);
    }
    client.addNotifyListener(new ISVNNotifyListener() {
      public void setCommand(final int command) {
      }

      public void logCommandLine(final String commandLine) {
        log(commandLine);
      }

      public void logMessage(final String message) {
        log(message);
      }

      public void logError(final String message) {
        log(message);
      }

      public void logRevision(final long revision, final String path) {
      }

      public void logCompleted(final String message) {
        log(message);
      }

      public void onNotify(final File path, final SVNNodeKind kind) {
      }
    });
    return reportingUnversioned(client);
  }

  /**
   * Clients are not pooled, so a returned client needs nothing more.
   */
  public void returnSVNClient(final ISVNClientAdapter client) {
  }

  private static void log(final String message) {
    if (SVNProviderPlugin.ourConsoleLogging) CONSOLE.fine(message);
  }

  /**
   * The command line client gives an unversioned path an info without a repository, and fails on a
   * path inside an unversioned folder; Subclipse's clients report both as unversioned.
   */
  private static ISVNClientAdapter reportingUnversioned(final ISVNClientAdapter client) {
    return (ISVNClientAdapter) Proxy.newProxyInstance(ISVNClientAdapter.class.getClassLoader(), new Class<?>[]{ISVNClientAdapter.class}, (proxy, method, args) -> {
      final File file = args != null && args.length > 0 && args[0] instanceof File ? (File) args[0] : null;
      try {
        final Object result = method.invoke(client, args);
        return file != null && result instanceof ISVNInfo && ((ISVNInfo) result).getUuid() == null ? new SVNInfoUnversioned(file) : result;
      } catch (InvocationTargetException e) {
        if (file != null && file.getParentFile() != null &&
            ((ISVNClientAdapter) proxy).getInfoFromWorkingCopy(file.getParentFile()) instanceof SVNInfoUnversioned) {
          if (method.getReturnType() == ISVNInfo.class) return new SVNInfoUnversioned(file);
          if (method.getReturnType() == ISVNStatus[].class) return new ISVNStatus[]{new SVNStatusUnversioned(file)};
        }
        throw e.getCause();
      }
    });
  }
}
