/* Stand-in for the Subclipse core: a workspace resource seen through Subversion. */
package org.tigris.subversion.subclipse.core;

import java.io.File;

import org.tigris.subversion.subclipse.core.resources.LocalResourceStatus;

public interface ISVNLocalResource {
  boolean exists();

  boolean isManaged() throws SVNException;

  LocalResourceStatus getStatus() throws SVNException;

  ISVNRepositoryLocation getRepository();

  File getFile();
}
