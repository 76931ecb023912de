/* Stand-in for the Subclipse core: a file as it is at one revision of the repository. */
package org.tigris.subversion.subclipse.core.sync;

import java.io.File;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.variants.IResourceVariant;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;

class SVNResourceVariant implements IResourceVariant {
  private final File myFile;
  private final SVNRevision.Number myRevision;

  SVNResourceVariant(final File file, final SVNRevision.Number revision) {
    myFile = file;
    myRevision = revision;
  }

  public String getName() {
    return myFile.getName();
  }

  public boolean isContainer() {
    return myFile.isDirectory();
  }

  public IStorage getStorage(final IProgressMonitor monitor) {
    return isContainer() ? null : new IStorage() {
      public InputStream getContents() throws SVNException {
        try {
          return SVNProviderPlugin.getPlugin().getSVNClient().getContent(myFile, myRevision);
        } catch (SVNClientException e) {
          throw SVNException.wrapException(e);
        }
      }

      public IPath getFullPath() {
        return Path.fromOSString(myFile.getPath());
      }

      public String getName() {
        return SVNResourceVariant.this.getName();
      }

      public boolean isReadOnly() {
        return true;
      }

      public <T> T getAdapter(final Class<T> adapter) {
        return null;
      }
    };
  }

  public String getContentIdentifier() {
    return myRevision.toString();
  }

  public byte[] asBytes() {
    return getContentIdentifier().getBytes();
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof SVNResourceVariant && myFile.equals(((SVNResourceVariant) o).myFile) &&
           myRevision.equals(((SVNResourceVariant) o).myRevision);
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }
}
