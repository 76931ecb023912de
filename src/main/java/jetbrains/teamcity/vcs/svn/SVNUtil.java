package jetbrains.teamcity.vcs.svn;

public final class SVNUtil {
  /**
   * The name of the folder where Subversion keeps a working copy's own data.
   */
  public static String getAdminDirectoryName() {
    return ".svn";
  }
}
