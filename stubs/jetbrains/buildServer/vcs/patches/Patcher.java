/* Stand-in for the CI server's patcher type: something that applies a patch to files. */
package jetbrains.buildServer.vcs.patches;

import java.io.IOException;

public interface Patcher {
  void applyPatch() throws IOException;
}
