package jetbrains.teamcity.vcs;

import java.util.Collection;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Commits the changes of a remote run to the version control.
 */
public interface ITCCommitter {
  void prepare(ITCRemoterunContext context, SyncInfoTree infoTree, IProgressMonitor monitor) throws TeamException;

  void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException;

  /**
   * Commits the session's changes once the remote run has passed.
   *
   * @throws ValidationException when the session cannot be committed as it is
   */
  void doDelayedCommit(@NotNull IRemoteRunSessionData sessionData, @NotNull IProgressMonitor monitor) throws ValidationException, TeamException;

  @Nullable
  String getResourceURI(@NotNull IResource local, @NotNull IProgressMonitor monitor) throws TeamException;

  /**
   * The session was refused; the status tells why.
   */
  class ValidationException extends CoreException {
    public ValidationException(@NotNull final IStatus status) {
      super(status);
    }
  }
}
