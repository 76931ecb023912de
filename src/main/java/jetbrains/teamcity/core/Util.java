/*
 * Small static helpers the plug-in uses around the Eclipse runtime and workspace, holding no
 * state. They cover splitting a progress monitor, reducing resources to their distinct projects,
 * and checking that a bundle lies within a version range. They also map absolute local paths to
 * workspace files and build IStatus objects tagged with PLUGIN_ID. findResources raises its error
 * through createStatus, so that failure carries the same plug-in id as every other status built
 * here.
 */
package jetbrains.teamcity.core;

import com.intellij.openapi.diagnostic.Logger;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public final class Util {
  /**
   * The plug-in id placed in each status that createStatus builds from a message or an exception.
   */
  public static final String PLUGIN_ID = "jetbrains.teamcity.core";

  /**
   * A monitor for the given ticks of a task the monitor has begun.
   */
  @SuppressWarnings("deprecation")
  @NotNull
  public static IProgressMonitor getSubMonitor(@NotNull final IProgressMonitor monitor, final int ticks) {
    // The caller must already have called beginTask on the parent; when the child finishes, the
    // given ticks of the parent's work are counted as done.
    return new SubProgressMonitor(monitor, ticks);
  }

  @NotNull
  public static Set<IProject> collectProjects(@NotNull final Collection<? extends IResource> resources) {
    // LinkedHashSet keeps first-seen order and drops repeats: three files spread over two projects
    // give two entries, ordered by the first file of each project.
    final Set<IProject> projects = new LinkedHashSet<IProject>();
    for (IResource resource : resources) {
      projects.add(resource.getProject());
    }
    return projects;
  }

  /**
   * True when the bundle is installed and resolved, at the minimum version or later and before the
   * maximum one (either bound may be null).
   */
  public static boolean checkRequiredBundle(@NotNull final String name, @Nullable final Version min,
                                            @Nullable final Version max, @NotNull final Logger log) {
    final Bundle bundle = Platform.getBundle(name);
    // Platform.getBundle answers only with a resolved bundle, so a bundle that is installed but
    // unresolved is refused here too.
    if (bundle == null) {
      log.debug("Bundle " + name + " is not installed");
      return false;
    }
    final Version version = bundle.getVersion();
    // The range is half-open, with min included and max excluded. With min 1.8.0 and no max,
    // version 1.8.0 passes; with max 2.0.0, version 2.0.0 itself is refused.
    if ((min != null && version.compareTo(min) < 0) || (max != null && version.compareTo(max) >= 0)) {
      log.debug("Bundle " + name + " " + version + " is out of the range [" + min + ", " + max + ")");
      return false;
    }
    return true;
  }

  /**
   * The workspace files at the given local paths.
   */
  @NotNull
  public static IResource[] findResources(@NotNull final IPath[] paths, @NotNull final IProgressMonitor monitor) throws CoreException {
    final IResource[] resources = new IResource[paths.length];
    for (int i = 0; i < paths.length; i++) {
      // getFileForLocation gives null for a path outside every project's location. The loop then
      // stops at that first path, so callers never get a partly filled array.
      final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(paths[i]);
      if (file == null) {
        throw new CoreException(createStatus(IStatus.ERROR, paths[i] + " is not in any project of the workspace"));
      }
      resources[i] = file;
    }
    return resources;
  }

  @NotNull
  public static IStatus createStatus(final int severity, @NotNull final String message) {
    return new Status(severity, PLUGIN_ID, message);
  }

  @NotNull
  public static IStatus createStatus(final int severity, @NotNull final Throwable e) {
    // Keeps the exception as the cause, so its stack trace travels with the status.
    return new Status(severity, PLUGIN_ID, e.getMessage(), e);
  }

  @NotNull
  public static IStatus createStatus(@NotNull final Throwable e) {
    // A CoreException already has a status, which is passed on unchanged and keeps its own
    // severity and plug-in id; anything else becomes an ERROR under PLUGIN_ID.
    return e instanceof CoreException ? ((CoreException) e).getStatus() : createStatus(IStatus.ERROR, e);
  }
}
