/* Stand-in for the Subclipse core: its exception, a TeamException. */
package org.tigris.subversion.subclipse.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

public class SVNException extends TeamException {
  public SVNException(final IStatus status) {
    super(status);
  }

  public static SVNException wrapException(final Exception e) {
    if (e instanceof SVNException) return (SVNException) e;
    if (e instanceof TeamException) return new SVNException(((TeamException) e).getStatus());
    return new SVNException(new Status(IStatus.ERROR, SVNProviderPlugin.ID, e.getMessage(), e));
  }
}
