package jetbrains.teamcity.core.remote;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class PatcherHelper {
  /**
   * A patcher that writes the session's files, relative paths taken from the base folder.
   */
  @NotNull
  public static LocalPatcher createPatcher(@NotNull final File baseDir, @NotNull final IRemoteRunSessionData sessionData) {
    return new LocalPatcher(baseDir, sessionData);
  }
}
