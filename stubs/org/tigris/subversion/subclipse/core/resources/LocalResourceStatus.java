/* Stand-in for the Subclipse core: the Subversion status of a local resource. */
package org.tigris.subversion.subclipse.core.resources;

import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;

public class LocalResourceStatus {
  private final ISVNStatus myStatus;

  public LocalResourceStatus(final ISVNStatus status) {
    myStatus = status;
  }

  public boolean isManaged() {
    final SVNStatusKind kind = myStatus.getTextStatus();
    return !SVNStatusKind.UNVERSIONED.equals(kind) && !SVNStatusKind.IGNORED.equals(kind) && !SVNStatusKind.NONE.equals(kind);
  }

  public boolean isMissing() {
    return SVNStatusKind.MISSING.equals(myStatus.getTextStatus());
  }
}
