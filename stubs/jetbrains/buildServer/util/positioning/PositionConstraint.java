/* Stand-in for the CI server's ordering constraint: the "before" form this plug-in uses. */
package jetbrains.buildServer.util.positioning;

import java.util.Arrays;

public class PositionConstraint {
  private final String myDescription;

  private PositionConstraint(final String description) {
    myDescription = description;
  }

  public static PositionConstraint before(final String... ids) {
    return new PositionConstraint("before " + Arrays.toString(ids));
  }

  @Override
  public String toString() {
    return myDescription;
  }
}
