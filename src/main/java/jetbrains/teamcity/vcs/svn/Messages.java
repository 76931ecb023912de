/*
 * Looks up texts by key in the messages resource bundle, loaded once at class initialization.
 */
package jetbrains.teamcity.vcs.svn;

import java.util.ResourceBundle;

public final class Messages {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("jetbrains.teamcity.vcs.svn.messages");

  public static String getString(final String key) {
    return BUNDLE.getString(key);
  }
}
