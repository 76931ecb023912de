/* Stand-in for the CI server's converter type: turns one value into another. */
package jetbrains.buildServer.util;

public interface Converter<ResultType, SourceType> {
  ResultType createFrom(SourceType source);
}
