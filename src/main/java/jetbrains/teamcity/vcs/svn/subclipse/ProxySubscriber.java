/*
 * Acts as an Eclipse Team subscriber that forwards sync queries (roots, members, diffs, refresh,
 * state) to the Subclipse workspace subscriber, and commits remote run changes to SVN. A delayed
 * commit follows a fixed order. First it resolves and refreshes the session's resources, then
 * checks each session path's SVN revision against the revision the run was based on. Only if every
 * check passes does it apply the session patch, sort resources into added and missing, run a
 * CommitOperation and notify listeners. Whatever the outcome, it then undoes the patch and
 * refreshes the workspace and SVN admin folders. The Subclipse subscriber singleton and the
 * injected client manager are shared by all of these steps.
 */
package jetbrains.teamcity.vcs.svn.subclipse;

import com.intellij.openapi.diagnostic.Logger;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.buildServer.util.Converter;
import jetbrains.buildServer.vcs.patches.Patcher;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.LocalPatcher;
import jetbrains.teamcity.core.remote.PatcherHelper;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.svn.Messages;
import jetbrains.teamcity.vcs.svn.SVNUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.SVNClientManager;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot;
import org.tigris.subversion.subclipse.core.sync.SVNStatusSyncInfo;
import org.tigris.subversion.subclipse.core.sync.SVNWorkspaceSubscriber;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNScheduleKind;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;
import org.tigris.subversion.svnclientadapter.SVNStatusUnversioned;

/**
 * Subscriber delegating to the Subclipse workspace subscriber and committing remote run changes.
 */
public class ProxySubscriber extends Subscriber implements ITCCommitter {

  /**
   * Detail logger; string-building debug calls are guarded by isDebugEnabled where the message is
   * costly.
   */
  static final Logger LOG_DETAILS = Debug.Category.DEBUG_VCS_DETAIL.getLogger(ProxySubscriber.class);
  /**
   * Obtained once from the Subclipse singleton; every Subscriber query in this class is forwarded
   * to it.
   */
  private final SVNWorkspaceSubscriber mySubclipseSubscriber;
  /**
   * Supplies the SVN client for revision validation and is handed to CommitOperation for the
   * commit itself.
   */
  private final SVNClientManager mySVNClientManager;

  public ProxySubscriber(SVNClientManager clientManager) {
    super();
    mySVNClientManager = clientManager;
    mySubclipseSubscriber = SVNWorkspaceSubscriber.getInstance();
  }

  @Override
  public String getName() {
    return "Proxy over " + mySubclipseSubscriber.getName();
  }

  @Override
  public boolean isSupervised(IResource resource) throws TeamException {
    return mySubclipseSubscriber.isSupervised(resource);
  }

  @Override
  public IResource[] members(IResource resource) throws TeamException {
    return mySubclipseSubscriber.members(resource);
  }

  @Override
  public IResource[] roots() {
    // Roots come straight from Subclipse; they are logged only when detail debugging is on.
    IResource[] res = mySubclipseSubscriber.roots();
    if (LOG_DETAILS.isDebugEnabled()) {
      LOG_DETAILS.debug("Invoked roots(). Replying " + Arrays.toString(res));
    }
    return res;
  }

  @Override
  public SyncInfo getSyncInfo(IResource local) throws TeamException {
    //  SVNWorkspaceSubscriber::getSyncInfo() may return null; otherwise the result is wrapped via SVNSyncInfo
    if (LOG_DETAILS.isDebugEnabled()) {
      LOG_DETAILS.debug("Asked for sync info about " + local);
    }

    // Subclipse returns null for resources it has no sync info for; that null is passed on to the
    // caller unchanged.
    SyncInfo org = mySubclipseSubscriber.getSyncInfo(local);
    if (org == null) {
      if (LOG_DETAILS.isDebugEnabled()) {
        LOG_DETAILS.debug("Info is null");
      }
      return null;
    }
    // The cast assumes Subclipse always hands back an SVNStatusSyncInfo; any other SyncInfo type
    // would throw ClassCastException here.
    SVNStatusSyncInfo origInfo = (SVNStatusSyncInfo)org;
    SVNSyncInfo res = new SVNSyncInfo(origInfo);

    // init is called before the wrapper is returned, so callers never see an uninitialized
    // SVNSyncInfo.
    res.init();
    if (LOG_DETAILS.isDebugEnabled()) {
      LOG_DETAILS.debug("SVNSyncInfo is " + res + " based on " + origInfo);
    }
    return res;
  }

  /**
   * The variant comparator is taken from Subclipse so comparisons match its own sync decisions.
   */
  public IResourceVariantComparator getResourceComparator() {
    return mySubclipseSubscriber.getResourceComparator();
  }

  @Override
  public void refresh(IResource[] resources, int depth, IProgressMonitor monitor) throws TeamException {
    if (LOG_DETAILS.isDebugEnabled())
      LOG_DETAILS.debug("Asked refresh on " + Arrays.toString(resources) + " with depth " + depth);

    // Refresh is fully delegated; doRefresh relies on this to update SVN state before validation.
    mySubclipseSubscriber.refresh(resources, depth, monitor);
  }

  /**
   * No preparation is needed for this committer, so the remote run context and sync tree are
   * ignored.
   */
  public void prepare(ITCRemoterunContext context, SyncInfoTree infoTree, IProgressMonitor rmon) throws TeamException {
  }

  /**
   * Revert feature is NOT supported.
   */
  public void revert(Collection<IResource> jobs, IProgressMonitor rmon) throws TeamException {
    // Always fails; the UnsupportedOperationException is attached as the cause so callers can tell
    // this apart from an SVN error.
    throw new TeamException("Revert Unsupported",
                            new UnsupportedOperationException());
  }

  /**
   * Maps the session's paths to workspace resources and refreshes them to infinite depth, so later
   * SVN status reads reflect the disk. TeamException extends CoreException, so its catch must stay
   * first; otherwise team errors would be rewrapped as validation failures.
   */
  private IResource[] doRefresh(@NotNull final IRemoteRunSessionData sessionData,
                                @NotNull final IProgressMonitor monitor) throws ValidationException, TeamException {
    try {
      IResource[] resources = Util.findResources(sessionData.toPaths(), monitor);
      refresh(resources, IResource.DEPTH_INFINITE, monitor);
      return resources;
    } catch (TeamException e) {
      throw e;
    } catch (CoreException e) {
      throw new ValidationException(Util.createStatus(IStatus.ERROR, e));
    }
  }

  /**
   * Validates the session, applies its patch, commits the resources and reverts the patch afterwards.
   *
   * @param sessionData
   * @param monitor
   */
  public void doDelayedCommit(@NotNull final IRemoteRunSessionData sessionData,
                              @NotNull final IProgressMonitor monitor) throws ValidationException, TeamException {
    // With no paths there is nothing to validate or commit, so the method fails before any
    // refresh, patching or SVN call.
    final Collection<String> validPaths = sessionData.getPaths();
    if (validPaths.isEmpty()) {
      throw new ValidationException(new Status(IStatus.ERROR,
                                               "jetbrains.teamcity.core",
                                               Status.OK,
                                               Messages.getString("SVNSubscriber.empty.paths.error.message"),
                                               null));
    }

    // The summary report at the end is only reached on the success path; any exception skips it.
    final Debug.TimestampMarker fullMarker = Debug.Category.PERFORMANCE_VCS.marker("ProxySubscriber.doDelayedCommit");
    //  perform refresh of resources associated with the remote run
    final List<IResource> refreshedFiles = Arrays.asList(doRefresh(sessionData, monitor));

    //  validate the session
    IStatus validation;
    try {
      // SVN client errors during validation become TeamException, while a non-OK result becomes
      // ValidationException, so callers can tell the two apart.
      validation = doBeforeCommitValidation(sessionData, validPaths, fullMarker);
    } catch (SVNClientException e) {
      throw new TeamException(e.getMessage(), e);
    }
    // The MultiStatus turns non-OK as soon as any file added an ERROR child. The session is then
    // rejected before the patch touches the working copy.
    if (!validation.isOK()) {
      throw new ValidationException(validation);
    }

    //  there were no conflicts and version check went ok
    LocalPatcher pch = null;
    try {
      // pch is assigned before applyPatch, so the finally block can still undo a patch whose
      // application threw partway through.
      pch = PatcherHelper.createPatcher(new File(""), sessionData);
      pch.applyPatch();

      monitor.subTask(Messages.getString("SVNSubscriber.committing.step.name"));
      String comment = sessionData.getComment();

      ArrayList<IResource> addedFiles = new ArrayList<IResource>();
      ArrayList<IResource> deletedFiles = new ArrayList<IResource>();

      // Each resource is tested on its own. If it exists on disk but is not under SVN control, it
      // must be added. If SVN reports it missing, it must be deleted. Everything else is committed
      // as a plain modification.
      for (IResource resource : refreshedFiles) {
        final ISVNLocalResource svnResource = SVNWorkspaceRoot.getSVNResourceFor(resource);
        if (svnResource.exists() && !svnResource.isManaged()) {
          addedFiles.add(resource);
        }
        if (svnResource.getStatus().isMissing()) {
          deletedFiles.add(resource);
        }
      }
      // The complete refreshed list is passed along with the added and deleted subsets.
      CommitOperation operation = new CommitOperation(addedFiles, deletedFiles, refreshedFiles, comment, mySVNClientManager);
      operation.execute(monitor);

      IStatus operationStatus = operation.getStatus();
      // A failed commit status is logged and listeners are still notified. An error is then thrown,
      // so the caller sees that nothing was committed. The patch is undone either way.
      if (operationStatus.isOK()) {
        LOG_DETAILS.debug("Committed Successfully" + refreshedFiles);
      } else {
        LOG_DETAILS.debug("Error due to committing to SVN:" + operationStatus);
      }

      // inform eclipse listeners about changes in files if any
      fireTeamResourceChange(refreshedFiles);
      // Only ERROR severity aborts. WARNING or INFO statuses were already logged as non-OK but are
      // still treated as a completed commit.
      if (operationStatus.matches(IStatus.ERROR)) {
        throw new TeamException(operationStatus);
      }
    } catch (Exception e) {
      // Every exception from the patch and commit steps, including the TeamException thrown just
      // above, is rewrapped through Util.createStatus.
      throw new TeamException(Util.createStatus(e));
    } finally {
      // pch stays null if createPatcher failed, and then there is nothing to undo. The patcher is
      // closed before its undo patcher is built. Undo I/O failures are only logged, so they never
      // hide the original commit error.
      if (pch != null) {
        pch.close();
        try {
          Patcher undoPatcher = pch.createUndoPatcher();
          undoPatcher.applyPatch();
        } catch (IOException e) {
          Debug.Category.DEBUG_PATCHER.getLogger(getClass()).debug(e);
        }
      }
      // Runs after the undo so Eclipse sees the reverted file contents and the admin data the
      // commit updated, on both success and failure.
      refreshLocal(refreshedFiles, monitor);
    }

    fullMarker.report("Summary");
  }

  /**
   * For each resource it refreshes the resource one level deep, its parent's SVN admin folder
   * fully, and the parent one level deep. The same is then done for every other container mapped
   * to the same location. A CoreException is only logged, but it ends the loop, so later resources
   * are left unrefreshed.
   */
  private void refreshLocal(Collection<IResource> refreshedFiles, IProgressMonitor monitor) {
    // The admin directory name is turned into a relative path so it can be resolved under any
    // container via getFolder.
    final IPath svnAdminDirName = Path.fromOSString(SVNUtil.getAdminDirectoryName());
    try {
      for (IResource resource : refreshedFiles) {
        // The raw location is read before refreshing and used to find every workspace container
        // that shares the same disk location.
        final IPath path = resource.getRawLocation();
        resource.refreshLocal(IResource.DEPTH_ONE, monitor);
        IContainer folder = resource.getParent().getFolder(svnAdminDirName);
        folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        resource.getParent().refreshLocal(IResource.DEPTH_ONE, monitor);
        // also refresh the containers mapped to the same location
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IWorkspaceRoot root = workspace.getRoot();
        final IContainer[] containers = root.findContainersForLocation(path);
        // The null check guards the loop in case no container array is returned.
        for (int j = 0; null != containers && j < containers.length; j++) {
          containers[j].refreshLocal(IResource.DEPTH_ONE, monitor);
          IContainer folderContainer = containers[j].getFolder(svnAdminDirName);
          folderContainer.refreshLocal(IResource.DEPTH_INFINITE, monitor);
          containers[j].getParent().refreshLocal(IResource.DEPTH_ONE, monitor);
          folderContainer = containers[j].getParent().getFolder(svnAdminDirName);
          folderContainer.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        }
      }
    } catch (CoreException e) {
      Debug.Category.DEBUG_PLATFORM.getLogger(this.getClass()).debug(e);
    }
  }

  /**
   * Informs listeners that resources changed.
   *
   * @param resources
   */
  protected void fireTeamResourceChange(@NotNull Collection<? extends IResource> resources) {
    // Builds one sync-changed delta per resource with this subscriber as the source, and fires
    // them to registered listeners.
    fireTeamResourceChange(SubscriberChangeEvent.asSyncChangedDeltas(this, asResourceArray(resources)));
  }

  @NotNull
  private static IResource[] asResourceArray(@NotNull Collection<? extends IResource> resources) {
    // The array is presized, so toArray fills it rather than allocating a second one.
    return resources.toArray(new IResource[resources.size()]);
  }

  /**
   * @param sessionData
   * @param validPaths
   * @param marker
   * @return
   * @throws TeamException
   * @throws SVNClientException
   */
  private MultiStatus doBeforeCommitValidation(@NotNull IRemoteRunSessionData sessionData,
                                               @NotNull Collection<String> validPaths,
                                               @NotNull Debug.TimestampMarker marker) throws TeamException, SVNClientException {
    // One-element holder for the revision text shown in the mismatch message; each branch that
    // reaches the message sets it first.
    final String[] currentRevision = new String[1];
    // Each session path becomes an absolute File paired with the version the session recorded for
    // it, which may be null.
    List<RevisionedFile> files = CollectionsUtil.convertCollection(validPaths, new Converter<RevisionedFile, String>() {
      public RevisionedFile createFrom(@NotNull String source) {
        return new RevisionedFile(new File(source).getAbsoluteFile(), sessionData.getVersion(source));
      }
    });
    final Debug.TimestampMarker validateResourceMarker = marker.createChild();
    Debug.Category.DEBUG_TEAMCITY.getLogger(this.getClass()).debug("Starting validation of RemoteRun Session");
    // Starts as OK; each file that fails adds an ERROR child, which makes the whole status non-OK.
    MultiStatus validation = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, Messages.getString("SVNSubscriber.validation.error.message"), null);
    //in one cycle check both resource state and its version
    ISVNClientAdapter client = getSVNClient();
    for (RevisionedFile rf : files) {
      IResource currentResource = sessionData.getResource(rf.file.getAbsolutePath());
      LOG_DETAILS.debug("Resource " + currentResource);
      ISVNInfo info = client.getInfo(rf.file);
      LOG_DETAILS.debug("SVNInfo " + info);
      SVNRevision.Number revision = info.getRevision();
      LOG_DETAILS.debug("SVNInfo.Revision" + revision);
      SVNScheduleKind schedule;
      try {
        schedule = info.getSchedule();
      } catch (NullPointerException e) {
        // treat a failing schedule lookup as NORMAL
        schedule = SVNScheduleKind.NORMAL;
      }
      LOG_DETAILS.debug("SVNInfo.Schedule" + schedule);
      //get the status on the file that is going to be versioned
      ISVNStatus difference = getISVNStatusWithRemote(client, rf, false);
      LOG_DETAILS.debug("ISVNStatus " + difference);
      if (difference != null) {
        LOG_DETAILS.debug("ISVNStatus.Revision " + difference.getRevision());
        SVNStatusKind ts = difference.getTextStatus();
        LOG_DETAILS.debug("ISVNStatus.TextStatus " + ts);
        // New files pass when the session recorded "empty" for them. Copied files also pass when
        // the copy source's last change is not newer than the session revision. For example, last
        // changed 120 with session revision 125 gives isLesser("120","125") true, so the file
        // passes, while session revision 118 fails and is reported against "empty".
        if (SVNScheduleKind.ADD.equals(schedule) || isUnversioned(ts) || isAdded(ts)) { //New resource
          if ("empty".equals(rf.revision)) {
            continue;
          }
          if (info.isCopied()) {
            String lastChanged = getLastChangedOrCurrentRevision(info);
            if (lastChanged != null && (lastChanged.equals(rf.revision) || isLesser(lastChanged, rf.revision))) {
              continue;
            }
          }
          currentRevision[0] = "empty";
        } else {
          String lastChanged;
          // For a scheduled delete the local info is used. Otherwise the status is re-read from
          // the server, so a commit made by someone else since the run shows up as a newer
          // last-changed revision.
          if (SVNScheduleKind.DELETE.equals(schedule)) {
            lastChanged = getLastChangedOrCurrentRevision(info);
          } else {
            //Must take remote revision for updated files.
            difference = getISVNStatusWithRemote(client, rf, true);
            lastChanged = getLastChangedOrCurrentRevision(difference);
          }
          // At this point difference holds the remote status, except for deletions, where it is
          // still the local one.
          LOG_DETAILS.debug("ISVNStatus LastChangedRevision " + difference.getLastChangedRevision());
          LOG_DETAILS.debug("Remote Revision " + lastChanged);
          // A file passes when its SVN revision equals or is older than the session revision. If
          // no revision can be determined, the file is reported as "unknown" rather than skipped.
          if (lastChanged != null) {
            if (lastChanged.equals(rf.revision) || isLesser(lastChanged, rf.revision)) {
              continue;   //Nothing was changed.
            }
            currentRevision[0] = lastChanged;
          } else {
            currentRevision[0] = "unknown";
          }
        }
        // Arguments map as {0} the file name, {1} the revision now found, and {2} the revision the
        // remote run was based on.
        String text = MessageFormat
          .format("Remote run was based on {2} revision of file ({0}). " +
                    "But currently file have {1} revision. " +
                    "(Modified in local WC or on server. Last modified).", rf.file.getName(), currentRevision[0], rf.revision);
        validation.add(Util.createStatus(IStatus.ERROR, text));
      } else {
        //  we failed to determine status for some reason
        validation.add(Util.createStatus(IStatus.ERROR, "Cannot collect status for " + rf.file));
      }
    }
    validateResourceMarker.report(MessageFormat.format("{0} resources validated", files.size()));
    Debug.Category.DEBUG_TEAMCITY.getLogger(this.getClass()).debug("Validation done.");
    return validation;
  }

  /**
   * Pairs an absolute file with the revision the session was built on. A null revision never
   * equals a real revision and fails isLesser's parse, so such a file is reported unless it is
   * new.
   */
  private static class RevisionedFile {
    @NotNull
    public final File file;
    @Nullable
    public final String revision;

    private RevisionedFile(@NotNull File file, @Nullable String revision) {
      this.file = file;
      this.revision = revision;
    }
  }

  /**
   * Parses both strings as longs and returns true when second is strictly greater than first. For
   * example "7","9" gives 9-7=2, so true, while "9","7" and "9","9" give false. Any non-numeric
   * input, such as "empty" or "unknown", makes it return false.
   */
  private boolean isLesser(String first, String second) {
    try {
      final long f = Long.parseLong(first);
      final long s = Long.parseLong(second);
      return (s - f) > 0;
    } catch (final NumberFormatException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Prefers the last-changed revision and falls back to the current revision when the first is
   * null or INVALID_REVISION. For example, an invalid last-changed revision with current revision
   * 42 yields "42"; null means neither is usable.
   */
  private String getLastChangedOrCurrentRevision(final ISVNInfo info) {
    SVNRevision.Number lcrev = info.getLastChangedRevision();
    if (lcrev != null && !SVNRevision.INVALID_REVISION.equals(lcrev)) {
      return String.valueOf(lcrev.getNumber());
    }
    //  fall back to the current revision
    SVNRevision.Number currev = info.getRevision();
    if (currev != null && !SVNRevision.INVALID_REVISION.equals(currev)) {
      return String.valueOf(currev.getNumber());
    }
    //  neither last changed revision nor current revision is known
    return null;
  }

  /**
   * Same preference order as the ISVNInfo overload, applied to a status; used for the remote
   * status of modified files.
   */
  private String getLastChangedOrCurrentRevision(final ISVNStatus info) {
    SVNRevision.Number lcrev = info.getLastChangedRevision();
    if (lcrev != null && !SVNRevision.INVALID_REVISION.equals(lcrev)) {
      return String.valueOf(lcrev.getNumber());
    }
    //  fall back to the current revision
    SVNRevision.Number currev = info.getRevision();
    if (currev != null && !SVNRevision.INVALID_REVISION.equals(currev)) {
      return String.valueOf(currev.getNumber());
    }
    //  neither last changed revision nor current revision is known
    return null;
  }


  /**
   * Only the first returned status is used. A null or empty result is replaced with an
   * SVNStatusUnversioned for the file, so validation treats it as a new file instead of getting
   * null.
   */
  private ISVNStatus getISVNStatusWithRemote(ISVNClientAdapter client, RevisionedFile rf, boolean withRemote)
    throws SVNClientException {
    final ISVNStatus[] statuses = client.getStatus(rf.file, false, true, withRemote, false);
    return (null == statuses || statuses.length == 0) ? new SVNStatusUnversioned(rf.file) : statuses[0];
  }

  /**
   * Replaced entries count as added, so they take the new-resource branch of validation.
   */
  private boolean isAdded(final SVNStatusKind ts) {
    return SVNStatusKind.REPLACED.equals(ts) ||
           SVNStatusKind.ADDED.equals(ts);
  }

  /**
   * Ignored, unversioned and NONE statuses are all treated as files the repository does not yet
   * know.
   */
  private boolean isUnversioned(final SVNStatusKind ts) {
    return SVNStatusKind.IGNORED.equals(ts) || SVNStatusKind.UNVERSIONED.equals(ts) || SVNStatusKind.NONE.equals(ts);
  }

  /**
   * Provides access to common SVN client.
   *
   * @return SVNClientAdapter
   */
  private ISVNClientAdapter getSVNClient() {
    // SVNException is converted to an unchecked exception because callers declare only
    // TeamException and SVNClientException.
    try {
      return mySVNClientManager.getSVNClient();
    } catch (SVNException e) {
      throw new RuntimeException("Subclipse SVN Client unavailable.", e);
    }
  }

  @Nullable
  public String getResourceURI(@NotNull IResource local, @NotNull IProgressMonitor rmon) throws TeamException {
    try {
      // The remote identifier is looked up by SVNSyncInfo and may be null. Client errors are
      // rewrapped so callers only need to handle TeamException.
      return SVNSyncInfo.getRemoteIDRecursive(local);
    } catch (SVNClientException e) {
      throw new TeamException(e.getMessage(), e);
    }
  }

  /**
   * Delegates to the Subclipse subscriber.
   *
   * @see Subscriber#getDiff(IResource)
   */
  public IDiff getDiff(IResource resource) throws CoreException {
    return mySubclipseSubscriber.getDiff(resource);
  }

  /**
   * Mapping state queries are answered entirely by Subclipse, with no wrapping of the result.
   */
  public int getState(ResourceMapping mapping, int stateMask, IProgressMonitor monitor) throws CoreException {
    return mySubclipseSubscriber.getState(mapping, stateMask, monitor);
  }
}
