/*
 * Checks that the Subclipse provider is active only when its bundles are present at a suitable
 * version. Under the booted framework it is active, with order id svn.subclipse placed before
 * svn.svnkit.bundled, no change set manager, and a ProxySubscriber. After the client adapter
 * bundle is removed it is inactive and refuses to give a subscriber.
 */
package jetbrains.teamcity.vcs.svn.subclipse;

import com.intellij.openapi.diagnostic.Logger;

import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import static org.junit.Assert.*;

public class SubclipseRemoteRunProviderTest {
  @BeforeClass
  public static void boot() throws Exception {
    RemoteRunExample.boot();
  }

  @Test
  public void activeUnderTheSubclipseBundles() {
    final SubclipseRemoteRunProvider provider = new SubclipseRemoteRunProvider();
    assertTrue(provider.isActive());
    assertEquals("svn.subclipse", provider.getOrderId());
    assertEquals("before [svn.svnkit.bundled]", provider.getConstraint().toString());
    assertNull(provider.createChangeSetManager(null));
    assertTrue(provider.getSubscriber() instanceof ProxySubscriber);
    provider.dispose();
  }

  @Test
  public void inactiveWhenARequiredBundleIsMissingOrTooOld() throws Exception {
    final Logger log = Logger.getInstance(getClass().getName());
    // These two checks together show the installed core bundle is at least 1.8.0 but older than
    // 1.9.0.
    assertFalse(Util.checkRequiredBundle("org.tigris.subversion.subclipse.core", new Version(1, 9, 0), null, log));
    assertTrue(Util.checkRequiredBundle("org.tigris.subversion.subclipse.core", new Version(1, 8, 0), null, log));

    final Bundle adapter = Platform.getBundle("org.tigris.subversion.clientadapter");
    adapter.uninstall();
    try {
      final SubclipseRemoteRunProvider provider = new SubclipseRemoteRunProvider();
      assertFalse(provider.isActive());
      try {
        provider.getSubscriber();
        fail();
      } catch (IllegalStateException expected) {
      }
      provider.dispose();
    } finally {
      // Reinstalls from the same location through the system bundle's context and starts it, so
      // later tests in this JVM find the adapter again.
      Platform.getBundle("org.eclipse.osgi").getBundleContext().installBundle(adapter.getLocation()).start();
    }
  }
}
