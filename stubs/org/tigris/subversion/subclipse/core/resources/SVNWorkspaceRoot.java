/* Stand-in for the Subclipse core: gives the Subversion view of a workspace resource. */
package org.tigris.subversion.subclipse.core.resources;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.ISVNRepositoryLocation;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;

public class SVNWorkspaceRoot {
  public static ISVNLocalResource getSVNResourceFor(final IResource resource) {
    final File file = resource.getLocation().toFile();
    return new ISVNLocalResource() {
      private LocalResourceStatus myStatus;

      public boolean exists() {
        return file.exists();
      }

      public boolean isManaged() throws SVNException {
        return getStatus().isManaged();
      }

      /**
       * Read afresh on first use, as the file may have changed since the cache was last refreshed.
       */
      public LocalResourceStatus getStatus() throws SVNException {
        if (myStatus == null) {
          myStatus = new LocalResourceStatus(SVNProviderPlugin.getPlugin().getStatusCacheManager().refreshStatus(resource, false));
        }
        return myStatus;
      }

      public ISVNRepositoryLocation getRepository() {
        return SVNProviderPlugin.getPlugin()::getSVNClient;
      }

      public File getFile() {
        return file;
      }
    };
  }
}
