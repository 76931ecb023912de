package jetbrains.teamcity.vcs;

import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.remote.RemoteResource;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What a remote run needs to know of a changed resource.
 */
public interface ITCSyncInfo {
  RemoteResource getRemoteResource();

  String getRevision();

  String getRemoteID();

  boolean isCopied();

  Date getRevisionDate(IProgressMonitor monitor);

  URI getLocalURI();

  String getChangelist();

  int getKind();
}
