package jetbrains.teamcity.core.remote;

import java.util.Collection;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A remote run session: the local files it holds, the revision and content of each, and its
 * comment. Paths are absolute local paths.
 */
public interface IRemoteRunSessionData {
  @NotNull
  Collection<String> getPaths();

  @NotNull
  IPath[] toPaths();

  /**
   * @return the revision the session saw the file at, "empty" for a file that was not versioned
   */
  @Nullable
  String getVersion(@NotNull String path);

  /**
   * @return the file's content in the session, null when the session deletes it
   */
  @Nullable
  byte[] getContent(@NotNull String path);

  @Nullable
  IResource getResource(@NotNull String path);

  @NotNull
  String getComment();
}
