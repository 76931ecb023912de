/* Stand-in for the Subclipse core: the repository a resource belongs to, which gives clients for it. */
package org.tigris.subversion.subclipse.core;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;

public interface ISVNRepositoryLocation {
  ISVNClientAdapter getSVNClient() throws SVNException;
}
