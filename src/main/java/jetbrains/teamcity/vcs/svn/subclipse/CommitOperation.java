/*
 * Runs a Subversion change set through Subclipse in three phases: scheduling additions, removing
 * files, then committing. The outcome is gathered in one MultiStatus that callers read through
 * getStatus. execute first borrows a client from the manager and records whether it can commit
 * across working copies. getProviderMapping reads both values to group each phase's resources:
 * either into one group under a single provider, or by provider and repository root URL through
 * getRootUrl and getSVNInfo. Each commit group adds a WARNING or OK status and schedules a
 * background job that refreshes Subclipse's status cache for its resources.
 */
package jetbrains.teamcity.vcs.svn.subclipse;

import com.intellij.openapi.diagnostic.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.SVNClientManager;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;
import org.tigris.subversion.subclipse.core.SVNTeamProvider;
import org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * The client and the cross-working-copy flag are fields set by execute and read by the private
 * helpers, so getProviderMapping and getSVNInfo only behave as intended after execute has set
 * them.
 */
public class CommitOperation {
    private final SVNClientManager mySVNClientManager;

    private final List<IResource> myAdd;
    private final List<IResource> myDelete;
    private final List<IResource> myCommit;

    private final String myComment;

    /**
     * Collects one child status per commit group, or an ERROR when grouping yields a null key; as
     * an Eclipse MultiStatus, its severity rises to the worst child added.
     */
    private final MultiStatus myMultiStatus;
    /**
     * Borrowed from the manager at the start of execute and handed back in its finally block;
     * getSVNInfo reuses it for working-copy lookups.
     */
    private ISVNClientAdapter mySvnClient;
    /**
     * When true, each phase is handled as a single group instead of being split by repository
     * root.
     */
    private boolean myIsCommitAcrossWC;

    private static final Logger LOG = Debug.Category.DEBUG_VCS_DETAIL.getLogger(CommitOperation.class);

    /**
     * The three lists are stored by reference, so changes the caller makes before execute are
     * seen; the status starts as OK with no children.
     */
    public CommitOperation(@NotNull final List<IResource> add,
                           @NotNull final List<IResource> delete,
                           @NotNull final List<IResource> commit,
                           @NotNull final String comment,
                           final SVNClientManager clientManager) {

        myMultiStatus = new MultiStatus(
                "jetbrains.teamcity.vcs.svn.subclipse", IStatus.OK, "Commit", null);

        ProxySubscriber.LOG_DETAILS.debug("CommitOperation(add = [" + add + "], delete = [" + delete + "], commit = [" + commit + "], comment = [" + comment + "], manager =[" + clientManager + "])");

        myAdd = add;
        myDelete = delete;
        myCommit = commit;
        myComment = comment;
        mySVNClientManager = clientManager;
    }

    protected void execute(@NotNull final IProgressMonitor monitor) throws SVNException, InterruptedException {
        // Total work is the sum of the three list sizes; for example, 2 adds, 1 delete and 3
        // commits give 6 units.
        monitor.beginTask(null, myAdd.size() + myDelete.size() + myCommit.size());

        try {
            mySvnClient = mySVNClientManager.getSVNClient();

            // Must be set before any getProviderMapping call below, since that method branches on
            // it.
            myIsCommitAcrossWC = mySvnClient.canCommitAcrossWC();

            if (myAdd.size() > 0) {
                final Map<SKey, List<IResource>> table = getProviderMapping(myAdd);
                // If the table holds a null key, the ERROR is recorded and execute returns before
                // deleting or committing; the finally block still returns the client.
                if (table.get(null) != null) {
                    myMultiStatus.add(new Status(
                            IStatus.ERROR,
                            "jetbrains.teamcity.vcs.svn.subclipse",
                            "Some of the resources are not associated with a shared project: " + table.get(null), null));
                    return;
                }

                for (Map.Entry<SKey, List<IResource>> entry : table.entrySet()) {
                    final SVNTeamProvider provider = entry.getKey().getProvider();
                    final List<IResource> list = entry.getValue();
                    final IResource[] resources = list.toArray(new IResource[list.size()]);

                    // DEPTH_ZERO limits the add to the listed resources themselves, not their
                    // children.
                    provider.add(resources, IResource.DEPTH_ZERO, Util.getSubMonitor(monitor, myAdd.size()));
                }
            }

            if (myDelete.size() > 0) {
                ISVNClientAdapter svnDeleteClient = null;

                final Map<SKey, List<IResource>> table = getProviderMapping(myDelete);
                if (table.get(null) != null) {
                    myMultiStatus.add(new Status(
                            IStatus.ERROR,
                            "jetbrains.teamcity.vcs.svn.subclipse",
                            "Some of the resources are not associated with a shared project: " + table.get(null), null));
                    return;
                }

                for (List<IResource> list : table.values()) {
                    final File[] files = new File[list.size()];
                    int i = 0;
                    for (IResource resource : list) {
                        final ISVNLocalResource svnResource =
                                SVNWorkspaceRoot.getSVNResourceFor(resource);
                        // Each group takes a client from its first resource's repository and
                        // returns it once its files are removed.
                        if (svnDeleteClient == null) {
                            svnDeleteClient = svnResource.getRepository().getSVNClient();
                        }
                        files[i++] = svnResource.getFile();
                    }
                    try {
                        assert svnDeleteClient != null;

                        svnDeleteClient.remove(files, true);
                    } catch (SVNClientException e) {
                        // Converted so the outer catch rewraps it as an SVNException; the finally
                        // still returns this group's client, and any later groups are not
                        // processed.
                        throw new TeamException(e.getMessage());
                    } finally {
                        mySVNClientManager.returnSVNClient(svnDeleteClient);
                        svnDeleteClient = null;
                    }
                }
            }

            // No size guard is needed: an empty list maps to an empty table in both branches of
            // getProviderMapping, so no checkin runs.
            final Map<SKey, List<IResource>> mapping = getProviderMapping(myCommit);

            for (Map.Entry<SKey, List<IResource>> entry : mapping.entrySet()) {
                final SVNTeamProvider provider = entry.getKey().getProvider();
                final List<IResource> list = entry.getValue();
                final IResource[] resources = list.toArray(new IResource[list.size()]);

                // A non-null return is recorded below as a WARNING carrying that text; null is
                // recorded as OK.
                String checkin = provider.checkin(resources, myComment, false, IResource.DEPTH_ZERO, Util.getSubMonitor(monitor, resources.length));

                // The cache refresh is scheduled as a job so execute does not wait for it;
                // resources that no longer exist are dropped from the cache, and the rest are
                // refreshed.
                final Job job = new Job("Update Subclipse Cache") {
                    @Override
                    protected IStatus run(final IProgressMonitor iProgressMonitor) {
                        for (IResource resource : resources) {
                            try {
                                if (!resource.exists())
                                    SVNProviderPlugin.getPlugin().getStatusCacheManager().removeStatus(resource);
                                else
                                    SVNProviderPlugin.getPlugin().getStatusCacheManager().refreshStatus(resource, true);
                            } catch (SVNException e) {
                                // Swallow
                            }
                        }
                        // Always OK, so a failed refresh of one resource neither stops the others
                        // nor shows up as a job error.
                        return Status.OK_STATUS;
                    }
                };
                job.schedule();

                IStatus status;

                if (checkin != null) {
                    status = new Status(IStatus.WARNING, "jetbrains.teamcity.vcs.svn.subclipse", checkin);
                } else {
                    status = new Status(IStatus.OK, "jetbrains.teamcity.vcs.svn.subclipse", "Committed");
                }

                myMultiStatus.add(status);
            }
        } catch (TeamException e) {
            // A TeamException from grouping, add, delete or checkin leaves as an SVNException;
            // statuses already added stay in myMultiStatus.
            throw SVNException.wrapException(e);
        } finally {
            monitor.done();
            // Runs on every path, including the early returns and thrown exceptions.
            mySVNClientManager.returnSVNClient(mySvnClient);
        }
    }

    @NotNull
    private Map<SKey, List<IResource>> getProviderMapping(@NotNull final List<IResource> resources) throws TeamException {
        // Everything goes into one group keyed by an empty URL; the provider is taken from the
        // first project, in the set's iteration order, that has a Subclipse provider.
        if (myIsCommitAcrossWC) {
            if (resources.size() > 0) {
                SVNTeamProvider provider = null;
                final Set<IProject> projects = Util.collectProjects(resources);
                for (IProject project : projects) {
                    provider = (SVNTeamProvider) RepositoryProvider.getProvider(project, SVNProviderPlugin.getTypeId());
                    if (provider != null)
                        break;
                }
                if (provider != null) {
                    final SKey key = new SKey(provider, null);
                    // The group holds a copy of the input list rather than the list itself.
                    return Collections.singletonMap(key, new ArrayList<IResource>(resources));
                }
                LOG.error("Not any svn subclipse team provider found for projects " + projects);
                // Reached only when none of the collected projects has a Subclipse provider.
                throw new TeamException("Not any svn subclipse team provider found for projects. See logs for details.");
            }
            return Collections.emptyMap();
        } else {
            final Map<IProject, SVNTeamProvider> map = new HashMap<IProject, SVNTeamProvider>();

            for (IProject project : Util.collectProjects(resources)) {
                final SVNTeamProvider provider = (SVNTeamProvider) RepositoryProvider.getProvider(project, SVNProviderPlugin.getTypeId());
                // A project with no Subclipse provider maps to null, which the loop below records
                // as an error.
                map.put(project, provider);
            }

            final Map<SKey, List<IResource>> result = new HashMap<SKey, List<IResource>>();
            final List<IResource> errors = new ArrayList<IResource>(0);
            // SKey ignores the provider in equality, so resources in different projects under the
            // same root share a group whose key keeps the first resource's provider. For example,
            // a in P1 at root U, b in P2 at U, and c in P1 at root V give U: [a, b] with P1's
            // provider and V: [c].
            for (final IResource resource : resources) {
                final SVNTeamProvider provider = map.get(resource.getProject());
                if (provider == null) {
                    LOG.error("Svn subclipse team provider NOT found for resource " + resource);
                    errors.add(resource);
                    continue;
                }
                // A resource whose root cannot be read gets a null URL, which SKey stores as an
                // empty string, so all such resources fall into one group.
                final String url = getRootUrl(resource);
                final SKey key = new SKey(provider, url);
                List<IResource> list = result.get(key);
                if (list == null) {
                    list = new ArrayList<IResource>();
                    result.put(key, list);
                }
                list.add(resource);
            }
            // Each missing provider is logged first, then one exception covers them all, so no
            // partial table is returned.
            if (!errors.isEmpty())
                throw new TeamException("Svn subclipse team provider NOT found for some resources. See logs for details.");
            return result;
        }
    }

    @Nullable
    private String getRootUrl(@NotNull final IResource resource) {
        final ISVNLocalResource svnLocalResource = SVNWorkspaceRoot.getSVNResourceFor(resource);
        if (svnLocalResource == null)
            return null;

        final ISVNInfo info = getSVNInfo(svnLocalResource);
        if (info == null)
            return null;

        final SVNUrl repository = info.getRepository();
        return repository == null ? null : repository.toString();
    }

    @Nullable
    private ISVNInfo getSVNInfo(@NotNull final ISVNLocalResource localResource) {
        final File file = localResource.getFile();
        if (file == null)
            return null;

        try {
            SVNProviderPlugin.disableConsoleLogging();
            return mySvnClient.getInfoFromWorkingCopy(file);
        } catch (SVNClientException e) {
            return null;
        }
        finally {
            SVNProviderPlugin.enableConsoleLogging();
        }
    }

    @NotNull
    public MultiStatus getStatus() {
        // Returns the same object that execute fills, so after a thrown exception it holds only
        // the statuses added before the failure.
        return myMultiStatus;
    }

    /**
     * Grouping key whose equals and hashCode use only the URL, with the provider carried along; a
     * null URL is stored as an empty string so neither method meets null.
     */
    private static class SKey {
        @NotNull
        private final SVNTeamProvider myProvider;
        @NotNull
        private final String myUrl;

        private SKey(@NotNull final SVNTeamProvider provider, @Nullable final String url) {
            myProvider = provider;
            myUrl = url != null ? url : "";
        }

        @NotNull
        public SVNTeamProvider getProvider() {
            return myProvider;
        }

        @Override
        public String toString() {
            return myUrl;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            final SKey sKey = (SKey) o;

            return myUrl.equals(sKey.myUrl);
        }

        @Override
        public int hashCode() {
            return myUrl.hashCode();
        }
    }
}
