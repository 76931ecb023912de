package jetbrains.teamcity.vcs.svn.subclipse;

import com.intellij.openapi.diagnostic.Logger;

import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Lazy;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;
import org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot;
import org.tigris.subversion.subclipse.core.sync.SVNStatusSyncInfo;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNInfoUnversioned;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tigris.subversion.svnclientadapter.utils.SVNUrlUtils;

public class SVNSyncInfo extends SyncInfo implements ITCSyncInfo {
  private static final Logger LOG = Debug.Category.DEBUG_VCS.getLogger(SVNSyncInfo.class);

  private final Lazy<RemoteResource> myRemoteResource;
  private final SVNStatusSyncInfo myInfo;

  /**
   * Resolved once from the status cache; an SVNException becomes INVALID_REVISION, which
   * getRevision reports as "empty".
   */
  private final Lazy<SVNRevision> myRevision = new Lazy<SVNRevision>() {
    @Override
    protected SVNRevision create() {
      try {
        ISVNLocalResource resource = SVNWorkspaceRoot.getSVNResourceFor(getLocal());
        return SVNProviderPlugin.getPlugin().getStatusCacheManager().getResourceRevision(resource);
      } catch (SVNException e) {
        return SVNRevision.INVALID_REVISION;
      }
    }
  };

  public SVNSyncInfo(@NotNull SVNStatusSyncInfo info) {
    // The super constructor gets the wrapped info's parts, but the getters below read myInfo
    // directly, so the two cannot drift apart.
    super(info.getLocal(), info.getBase(), info.getRemote(), info.getComparator());
    myInfo = info;
    myRemoteResource = new Lazy<RemoteResource>() {
      @Override
      protected RemoteResource create() {
        // getRevision and getRemoteID run their SVN queries only on the first get call; the remote
        // id passed here may be null.
        return new RemoteResource(getLocal(), getRevision(), getRemoteID());
      }
    };
  }

  public RemoteResource getRemoteResource() {
    return myRemoteResource.get();
  }

  /**
   * Any failure in the client lookup, including a resource without a location, is reported as not
   * copied instead of being thrown.
   */
  public boolean isCopied() {
    IResource local = myInfo.getLocal();
    if (local == null) {
      return false;
    }

    try {
      ISVNClientAdapter client = SVNProviderPlugin.getPlugin().getSVNClient();
      ISVNInfo info = client.getInfoFromWorkingCopy(local.getLocation().toFile());
      return info.isCopied();
    } catch (Exception e) {
      return false;
    }
  }

  public String getChangelist() {
    return null;
  }

  public URI getLocalURI() {
    return getLocal().getLocationURI();
  }

  /**
   * Both checked SVN failures are logged and turned into null, so null means either a failure or a
   * resource with no derivable id.
   */
  public String getRemoteID() {
    try {
      return getRemoteIDRecursive(myInfo.getLocal());
    } catch (SVNException e) {
      LOG.warnAndDebugDetails("Cannot determine RemoteID for " + myInfo.getLocal(), e);
      return null;
    } catch (SVNClientException e) {
      LOG.warnAndDebugDetails("Cannot determine RemoteID for " + myInfo.getLocal(), e);
      return null;
    }
  }

  @Nullable
  public static String getRemoteIDRecursive(@NotNull IResource iResource) throws SVNException, SVNClientException {
    if (null == iResource) {
      throw new IllegalArgumentException();
    }

    final String id = getRemoteID(iResource);

    if (id != null) {
      return id;
    }


    final int type = iResource.getType();

    // unversioned files and folders derive their id from the nearest versioned parent
    if (IResource.FILE == type || IResource.FOLDER == type) {

      final String parentRemoteId = getRemoteIDRecursive(iResource.getParent());

      if (parentRemoteId != null) {
        return String.format("%s/%s", parentRemoteId, iResource.getName());
      }
    }
    return null;
  }

  @Nullable
  public static String getRemoteID(@NotNull IResource iResource) throws SVNException, SVNClientException {
    if (null == iResource) {
      throw new IllegalArgumentException();
    }

    ISVNClientAdapter client = SVNProviderPlugin.getPlugin().getSVNClient();
    final ISVNInfo info = client.getInfoFromWorkingCopy(iResource.getLocation().toFile());

    if (info instanceof SVNInfoUnversioned) {
      return null;
    }

    final String uuid = info.getUuid();
    final SVNUrl repository = info.getRepository();
    final SVNUrl url = info.getUrl();

    // A versioned info without uuid, repository root or URL cannot form an id, so it is logged and
    // null is returned.
    if (null == uuid || null == repository || null == url) {
      LOG.warn("Cannot calculate RemoteID for info " + info);
      return null;
    }

    // The id is keyed on the repository UUID plus the path relative to the repository root, not on
    // the full checkout URL.
    final String relativePath = SVNUrlUtils.getRelativePath(repository, url);
    return "svn://" + uuid + "|" + relativePath;
  }

  public String getRevision() {
    final SVNRevision revision = myRevision.get();

    // A numeric revision such as 1234 gives "1234"; INVALID_REVISION and any non-numeric kind give
    // "empty".
    if (SVNRevision.INVALID_REVISION.equals(revision)) return "empty";

    if (revision instanceof SVNRevision.Number) {
      return String.valueOf(((SVNRevision.Number) revision).getNumber());
    }

    return "empty";
  }

  /**
   * The date comes from the remote resource status, not from the local working copy.
   */
  public Date getRevisionDate(IProgressMonitor monitor) {
    return myInfo.getRemoteResourceStatus().getLastChangedDate();
  }

  public IResource getLocal() {
    return myInfo.getLocal();
  }

  public String getLocalContentIdentifier() {
    return myInfo.getLocalContentIdentifier();
  }

  public IResourceVariant getBase() {
    return myInfo.getBase();
  }

  public IResourceVariant getRemote() {
    return myInfo.getRemote();
  }

  /**
   * The kind is taken from the wrapped info rather than recomputed with the comparator.
   */
  protected int calculateKind() throws TeamException {
    return myInfo.getKind();
  }
}
