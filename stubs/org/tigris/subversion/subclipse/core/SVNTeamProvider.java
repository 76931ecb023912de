/*
 * Stand-in for the Subclipse core's repository provider, contributed to Eclipse Team by the bundle
 * folder stubs/bundles/org.tigris.subversion.subclipse.core: adds and commits through svnClientAdapter.
 */
package org.tigris.subversion.subclipse.core;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.RepositoryProvider;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.SVNClientException;

public class SVNTeamProvider extends RepositoryProvider {
  public String getID() {
    return SVNProviderPlugin.getTypeId();
  }

  /**
   * A Subversion working copy needs nothing more in the project to be shared.
   */
  public void configureProject() {
  }

  public void deconfigure() {
  }

  public void add(final IResource[] resources, final int depth, final IProgressMonitor monitor) throws SVNException {
    final ISVNClientAdapter client = SVNProviderPlugin.getPlugin().getSVNClient();
    try {
      for (IResource resource : resources) {
        final File file = resource.getLocation().toFile();
        if (resource.getType() == IResource.FILE) {
          client.addFile(file);
        } else {
          client.addDirectory(file, depth != IResource.DEPTH_ZERO);
        }
      }
    } catch (SVNClientException e) {
      throw SVNException.wrapException(e);
    } finally {
      monitor.done();
    }
  }

  /**
   * @return null when the commit succeeded
   */
  public String checkin(final IResource[] resources, final String comment, final boolean keepLocks, final int depth,
                        final IProgressMonitor monitor) throws SVNException {
    final File[] files = new File[resources.length];
    for (int i = 0; i < resources.length; i++) {
      files[i] = resources[i].getLocation().toFile();
    }
    try {
      SVNProviderPlugin.getPlugin().getSVNClient().commit(files, comment, depth != IResource.DEPTH_ZERO, keepLocks);
      return null;
    } catch (SVNClientException e) {
      throw SVNException.wrapException(e);
    } finally {
      monitor.done();
    }
  }
}
