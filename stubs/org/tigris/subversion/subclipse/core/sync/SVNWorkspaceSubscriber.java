/*
 * Stand-in for the Subclipse core's workspace subscriber: the sync state of the resources of
 * projects shared with the SVN provider, read from the svn status.
 */
package org.tigris.subversion.subclipse.core.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;
import org.tigris.subversion.subclipse.core.status.StatusCacheManager;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;

public class SVNWorkspaceSubscriber extends Subscriber {
  private static final SVNWorkspaceSubscriber ourInstance = new SVNWorkspaceSubscriber();

  /**
   * A local file matches a revision when svn sees it unchanged at that revision.
   */
  private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
    public boolean compare(final IResource local, final IResourceVariant remote) {
      try {
        final ISVNStatus status = getCache().getStatus(local.getLocation().toFile());
        return remote != null && SVNStatusKind.NORMAL.equals(status.getTextStatus()) &&
               remote.getContentIdentifier().equals(String.valueOf(status.getRevision()));
      } catch (SVNException e) {
        return false;
      }
    }

    public boolean compare(final IResourceVariant base, final IResourceVariant remote) {
      return base.getContentIdentifier().equals(remote.getContentIdentifier());
    }

    public boolean isThreeWay() {
      return true;
    }
  };

  public static SVNWorkspaceSubscriber getInstance() {
    return ourInstance;
  }

  public String getName() {
    return "Subversion Workspace";
  }

  public boolean isSupervised(final IResource resource) {
    return resource.getType() != IResource.ROOT && resource.getProject().isAccessible() &&
           RepositoryProvider.getProvider(resource.getProject(), SVNProviderPlugin.getTypeId()) != null;
  }

  public IResource[] members(final IResource resource) throws TeamException {
    if (resource.getType() == IResource.FILE || !resource.isAccessible()) return new IResource[0];
    try {
      return ((IContainer) resource).members();
    } catch (CoreException e) {
      throw TeamException.asTeamException(e);
    }
  }

  public IResource[] roots() {
    final List<IResource> roots = new ArrayList<IResource>();
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (isSupervised(project)) roots.add(project);
    }
    return roots.toArray(new IResource[roots.size()]);
  }

  /**
   * The base and the remote are the revision the working copy has; the remote is not asked for.
   */
  public SyncInfo getSyncInfo(final IResource resource) throws TeamException {
    if (!isSupervised(resource)) return null;
    final File file = resource.getLocation().toFile();
    final ISVNStatus status = getCache().getStatus(file);
    final IResourceVariant base = status.getRevision() == null || SVNStatusKind.ADDED.equals(status.getTextStatus())
                                  ? null : new SVNResourceVariant(file, status.getRevision());
    final SVNStatusSyncInfo info = new SVNStatusSyncInfo(resource, base, base, myComparator, status);
    info.init();
    return info;
  }

  public IResourceVariantComparator getResourceComparator() {
    return myComparator;
  }

  /**
   * Refreshes the workspace and the cached local svn status only; Subclipse's subscriber also
   * fetches remote statuses from the repository when refreshing.
   */
  public void refresh(final IResource[] resources, final int depth, final IProgressMonitor monitor) throws TeamException {
    for (IResource resource : resources) {
      try {
        resource.refreshLocal(depth, monitor);
      } catch (CoreException e) {
        throw TeamException.asTeamException(e);
      }
      getCache().refreshStatus(resource, depth != IResource.DEPTH_ZERO);
    }
    fireTeamResourceChange(SubscriberChangeEvent.asSyncChangedDeltas(this, resources));
  }

  private static StatusCacheManager getCache() {
    return SVNProviderPlugin.getPlugin().getStatusCacheManager();
  }
}
