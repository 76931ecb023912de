package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.buildServer.vcs.patches.Patcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a session's content into the working copy and remembers what was there, so that the
 * undo patcher can put it back.
 */
public class LocalPatcher implements Patcher {
  private final File myBaseDir;
  private IRemoteRunSessionData mySessionData;
  private final Map<File, byte[]> myOriginals = new LinkedHashMap<File, byte[]>();

  LocalPatcher(@NotNull final File baseDir, @NotNull final IRemoteRunSessionData sessionData) {
    myBaseDir = baseDir;
    mySessionData = sessionData;
  }

  /**
   * Writes each file of the session, and deletes the files the session deletes.
   */
  public void applyPatch() throws IOException {
    for (String path : mySessionData.getPaths()) {
      final File file = new File(path).isAbsolute() ? new File(path) : new File(myBaseDir.getAbsoluteFile(), path);
      myOriginals.put(file, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
      write(file, mySessionData.getContent(path));
    }
  }

  /**
   * Lets go of the session; only the undo patcher can be made afterwards.
   */
  public void close() {
    mySessionData = null;
  }

  /**
   * A patcher that puts back the files as they were before this one was applied.
   */
  @NotNull
  public Patcher createUndoPatcher() {
    final Map<File, byte[]> originals = new LinkedHashMap<File, byte[]>(myOriginals);
    return () -> {
      for (Map.Entry<File, byte[]> original : originals.entrySet()) {
        write(original.getKey(), original.getValue());
      }
    };
  }

  private static void write(@NotNull final File file, @Nullable final byte[] content) throws IOException {
    if (content == null) {
      Files.deleteIfExists(file.toPath());
    } else {
      Files.createDirectories(file.getParentFile().toPath());
      Files.write(file.toPath(), content);
    }
  }
}
