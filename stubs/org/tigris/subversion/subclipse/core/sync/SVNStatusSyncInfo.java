/* Stand-in for the Subclipse core: the sync state of a resource, its kind taken from its svn status. */
package org.tigris.subversion.subclipse.core.sync;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;

public class SVNStatusSyncInfo extends SyncInfo {
  private final ISVNStatus myStatus;

  public SVNStatusSyncInfo(final IResource local, final IResourceVariant base, final IResourceVariant remote,
                           final IResourceVariantComparator comparator, final ISVNStatus status) {
    super(local, base, remote, comparator);
    myStatus = status;
  }

  public ISVNStatus getRemoteResourceStatus() {
    return myStatus;
  }

  /**
   * Reads only the local text and property status, so no kind ever has the INCOMING direction;
   * Subclipse's class also weighs the remote status to report incoming changes.
   */
  @Override
  protected int calculateKind() {
    final SVNStatusKind text = myStatus.getTextStatus();
    if (SVNStatusKind.CONFLICTED.equals(text)) return CONFLICTING | CHANGE;
    if (SVNStatusKind.ADDED.equals(text) || SVNStatusKind.UNVERSIONED.equals(text)) return OUTGOING | ADDITION;
    if (SVNStatusKind.DELETED.equals(text) || SVNStatusKind.MISSING.equals(text)) return OUTGOING | DELETION;
    if (SVNStatusKind.MODIFIED.equals(text) || SVNStatusKind.REPLACED.equals(text) ||
        SVNStatusKind.MODIFIED.equals(myStatus.getPropStatus())) {
      return OUTGOING | CHANGE;
    }
    return IN_SYNC;
  }
}
