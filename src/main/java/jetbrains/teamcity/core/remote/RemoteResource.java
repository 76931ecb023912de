package jetbrains.teamcity.core.remote;

import org.eclipse.core.resources.IResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A local resource with the revision it is based on and its id in the repository.
 */
public class RemoteResource {
  private final IResource myLocal;
  private final String myRevision;
  private final String myRemoteId;

  public RemoteResource(@NotNull final IResource local, @NotNull final String revision, @Nullable final String remoteId) {
    myLocal = local;
    myRevision = revision;
    myRemoteId = remoteId;
  }

  @Override
  public String toString() {
    return myLocal.getFullPath() + "@" + myRevision + " (" + myRemoteId + ")";
  }
}
