package jetbrains.teamcity.core.remote;

/**
 * The remote run a commit is prepared for.
 */
public interface ITCRemoterunContext {
}
