/* Stand-in for the Subclipse core's status cache: the svn status of each file, kept until refreshed. */
package org.tigris.subversion.subclipse.core.status;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IResource;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNStatusUnversioned;

public class StatusCacheManager {
  private final Map<File, ISVNStatus> myStatuses = new ConcurrentHashMap<File, ISVNStatus>();

  public ISVNStatus getStatus(final File file) throws SVNException {
    final ISVNStatus status = myStatuses.get(file);
    return status != null ? status : refresh(file, false);
  }

  /**
   * Asks svn again for the resource's status, and for all below it when recursive.
   */
  public ISVNStatus refreshStatus(final IResource resource, final boolean recursive) throws SVNException {
    return refresh(resource.getLocation().toFile(), recursive);
  }

  public void removeStatus(final IResource resource) {
    myStatuses.remove(resource.getLocation().toFile());
  }

  public SVNRevision getResourceRevision(final ISVNLocalResource resource) throws SVNException {
    final SVNRevision revision = getStatus(resource.getFile()).getRevision();
    return revision != null ? revision : SVNRevision.INVALID_REVISION;
  }

  private ISVNStatus refresh(final File file, final boolean recursive) throws SVNException {
    ISVNStatus result = new SVNStatusUnversioned(file);
    try {
      for (ISVNStatus status : SVNProviderPlugin.getPlugin().getSVNClient().getStatus(file, recursive, true, false, false)) {
        myStatuses.put(status.getFile(), status);
        if (file.equals(status.getFile())) result = status;
      }
    } catch (SVNClientException e) {
      throw SVNException.wrapException(e);
    }
    myStatuses.put(file, result);
    return result;
  }
}
