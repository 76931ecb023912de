package jetbrains.teamcity.vcs.svn;

import jetbrains.buildServer.util.positioning.PositionConstraint;

import org.eclipse.team.core.subscribers.Subscriber;
import org.jetbrains.annotations.NotNull;

/**
 * A provider of remote runs on Subversion working copies. The providers are ordered by their
 * constraints, and the first active one is used.
 */
public abstract class SvnRemoteRunProvider {
  public abstract boolean isActive();

  @NotNull
  public abstract Subscriber getSubscriber();

  @NotNull
  public abstract String getOrderId();

  @NotNull
  public abstract PositionConstraint getConstraint();

  public abstract void dispose();
}
