/*
 * Decides once, in the constructor, whether Subclipse-based remote run support is usable. It is
 * usable only if the Subclipse core bundle passes the check with a 1.8.0 version argument, the
 * client adapter bundle is present, and an SVN client can be obtained. The outcome is fixed in
 * myActive; the ProxySubscriber is built lazily on first getSubscriber and discarded by dispose.
 * Public getters fail with IllegalStateException when inactive, and the order id and constraint
 * place this provider before the bundled SVNKit one.
 */
package jetbrains.teamcity.vcs.svn.subclipse;

import com.intellij.openapi.diagnostic.Logger;

import jetbrains.buildServer.util.positioning.PositionConstraint;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Lazy;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.svn.SvnRemoteRunProvider;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Version;
import org.tigris.subversion.subclipse.core.SVNClientManager;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;

public class SubclipseRemoteRunProvider extends SvnRemoteRunProvider {
  public static final String PLUGIN_ID = "jetbrains.teamcity.vcs.svn.subclipse";
  private final static String SUBCLIPSE_CORE_BUNDLE_NAME = "org.tigris.subversion.subclipse.core";
  private final static String SUBCLIPSE_ADAPTER_BUNDLE_NAME = "org.tigris.subversion.clientadapter";
  private static final Logger LOG = Debug.Category.DEBUG_VCS_DETAIL.getLogger(SubclipseRemoteRunProvider.class);

  private final boolean myActive;
  private final Lazy<ProxySubscriber> myLazyProxySubscriber;

  public SubclipseRemoteRunProvider() {
    // Starts false so that any failure on the way leaves the integration disabled.
    boolean isDependenciesMet = false;
    Lazy<ProxySubscriber> lazy = null;

    try {

      if (Util.checkRequiredBundle(SUBCLIPSE_CORE_BUNDLE_NAME, new Version(1, 8, 0), null, LOG) &&
        Util.checkRequiredBundle(SUBCLIPSE_ADAPTER_BUNDLE_NAME, null, null, LOG)) {

        final SVNClientManager manager = SVNProviderPlugin.getPlugin().getSVNClientManager();

        try {
          final ISVNClientAdapter client = manager.getSVNClient();
          isDependenciesMet = client != null;
          // Only the factory is set up here; the ProxySubscriber is created on the first
          // getSubscriber call and bound to this same client manager.
          lazy = new Lazy<ProxySubscriber>() {
            @Override
            protected ProxySubscriber create() {
              return new ProxySubscriber(manager);
            }
          };
        } catch (SVNException e) {
          LOG.debug("Subclipse cannot instantiate svn client", e);
          isDependenciesMet = false;
        }

      }
    } catch (Throwable t) {
      // Throwable is caught, so errors from an absent or unusable Subclipse, not only exceptions,
      // merely disable the integration.
      LOG.debug(t.getMessage());
    }

    LOG.debug("Subclipse integration will be " + (isDependenciesMet ? "enabled" : "disabled"));
    myActive = isDependenciesMet;
    // When inactive the lazy holder is dropped even if it was created, so it is only read after
    // assertActive or behind the null check in dispose.
    myLazyProxySubscriber = myActive ? lazy : null;
  }


  /**
   * Precondition for every provider operation: calling them on a disabled provider is a
   * programming error.
   */
  private void assertActive() {
    if (!isActive()) throw new IllegalStateException("Not active");
  }

  @NotNull
  public Subscriber getSubscriber() {
    assertActive();
    final Subscriber subscriber = myLazyProxySubscriber.get();
    // Guards against the lazy factory producing null, which the @NotNull contract forbids.
    if (subscriber == null) throw new IllegalStateException();
    return subscriber;
  }

  @Nullable
  public ActiveChangeSetManager createChangeSetManager(@Nullable ActiveChangeSet defaultChangeset) {
    assertActive();
    // No change set manager is offered; the result is always null once the active check passes.
    return null;
  }

  public boolean isActive() {
    return myActive;
  }

  public void dispose() {
    if  (myLazyProxySubscriber != null) {
      // Resetting lets a later getSubscriber build a fresh subscriber; an inactive provider has
      // nothing to release.
      myLazyProxySubscriber.reset();
    }
  }

  @NotNull
  public String getOrderId() {
    return "svn.subclipse";
  }

  @NotNull
  @Override
  public PositionConstraint getConstraint() {
    return PositionConstraint.before("svn.svnkit.bundled");
  }
}
