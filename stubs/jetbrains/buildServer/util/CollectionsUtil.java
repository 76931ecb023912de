/* Stand-in for the CI server's collection helpers: the one this plug-in calls. */
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionsUtil {
  public static <T, S> List<T> convertCollection(final Collection<? extends S> source, final Converter<T, S> converter) {
    final List<T> result = new ArrayList<T>(source.size());
    for (S item : source) {
      result.add(converter.createFrom(item));
    }
    return result;
  }
}
