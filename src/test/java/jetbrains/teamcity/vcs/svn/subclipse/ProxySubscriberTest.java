/*
 * Tests the Subclipse subscriber against a real Subversion repository, made fresh for each test in
 * a temporary folder. setUp creates and checks out the repository, commits two files, shares the
 * working copy as a project, and takes the provider's subscriber. Each test then edits files
 * through write and builds sessions through session. The checks cover sync kinds and revisions,
 * resource URIs, delayed commits and their validation, and the refused revert.
 */
package jetbrains.teamcity.vcs.svn.subclipse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.svn.Messages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.ISVNLogMessageChangePath;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

import static org.junit.Assert.*;

public class ProxySubscriberTest {
  private final NullProgressMonitor myMonitor = new NullProgressMonitor();
  private ISVNClientAdapter myClient;
  private SVNUrl myRepository;
  private File myWorkingCopy;
  private IProject myProject;
  private ProxySubscriber mySubscriber;

  @BeforeClass
  public static void boot() throws Exception {
    // Shares one framework with the other test classes; boot returns at once when the framework is
    // already running.
    RemoteRunExample.boot();
  }

  /**
   * A working copy shared as a project, with src/A.java and B.txt committed in revision 1.
   */
  @Before
  public void setUp() throws Exception {
    final File dir = Files.createTempDirectory("svn").toFile();
    myClient = SVNProviderPlugin.getPlugin().getSVNClient();
    myClient.createRepository(new File(dir, "repo"), ISVNClientAdapter.REPOSITORY_FSTYPE_FSFS);
    myRepository = new SVNUrl("file://" + new File(dir, "repo").getAbsolutePath());
    // The working copy folder takes the temp folder's unique name because share names the project
    // after it, and the workspace lives on across tests in the same JVM.
    myWorkingCopy = new File(dir, dir.getName());
    myClient.checkout(myRepository, myWorkingCopy, SVNRevision.HEAD, true);
    write("src/A.java", "a");
    write("B.txt", "b");
    myClient.addDirectory(new File(myWorkingCopy, "src"), true);
    myClient.addFile(new File(myWorkingCopy, "B.txt"));
    // A recursive commit of the whole working copy makes revision 1, holding src, src/A.java and
    // B.txt.
    myClient.commit(new File[]{myWorkingCopy}, "first", true);
    myProject = RemoteRunExample.share(myWorkingCopy);
    mySubscriber = (ProxySubscriber) new SubclipseRemoteRunProvider().getSubscriber();
  }

  @Test
  public void syncInfoOfModifiedAndNewFiles() throws Exception {
    write("src/A.java", "a2");
    write("src/New.java", "new");
    // The files were changed on disk outside Eclipse, so the subscriber must refresh before it
    // reports their state.
    mySubscriber.refresh(new IResource[]{myProject}, IResource.DEPTH_INFINITE, myMonitor);

    final SVNSyncInfo modified = (SVNSyncInfo) mySubscriber.getSyncInfo(myProject.getFile("src/A.java"));
    assertEquals(SyncInfo.OUTGOING | SyncInfo.CHANGE, modified.getKind());
    assertEquals("1", modified.getRevision());
    assertFalse(modified.isCopied());
    final SVNSyncInfo added = (SVNSyncInfo) mySubscriber.getSyncInfo(myProject.getFile("src/New.java"));
    assertEquals(SyncInfo.OUTGOING | SyncInfo.ADDITION, added.getKind());
    // An unversioned file reports "empty", the same mark IRemoteRunSessionData uses for a file
    // with no base revision.
    assertEquals("empty", added.getRevision());
    assertNull(mySubscriber.getSyncInfo(ResourcesPlugin.getWorkspace().getRoot()));
  }

  @Test
  public void resourceUriOfVersionedAndUnversionedFiles() throws Exception {
    write("src/gen/New.java", "new");
    myProject.refreshLocal(IResource.DEPTH_INFINITE, myMonitor);
    final String src = "svn://" + myClient.getInfoFromWorkingCopy(myWorkingCopy).getUuid() + "|src";

    assertEquals(src + "/A.java", mySubscriber.getResourceURI(myProject.getFile("src/A.java"), myMonitor));
    assertEquals(src + "/gen/New.java", mySubscriber.getResourceURI(myProject.getFile("src/gen/New.java"), myMonitor));
  }

  @Test
  public void delayedCommitModifiesAddsAndDeletesThenPutsBackLaterEdits() throws Exception {
    write("src/A.java", "a2");
    write("src/New.java", "new");
    new File(myWorkingCopy, "B.txt").delete();
    // The session captures content now: a2 for A.java, new for New.java, and null for the deleted
    // B.txt. The later a3 edit is therefore not part of it.
    final RemoteRunExample.Session session = session("src/A.java", "1", "src/New.java", "empty", "B.txt", "1");
    write("src/A.java", "a3");
    final List<ISubscriberChangeEvent> events = new ArrayList<ISubscriberChangeEvent>();
    mySubscriber.addListener(deltas -> events.addAll(List.of(deltas)));

    mySubscriber.doDelayedCommit(session, myMonitor);

    final ISVNLogMessage log = myClient.getLogMessages(myRepository, SVNRevision.HEAD, SVNRevision.HEAD, true)[0];
    assertEquals(2, log.getRevision().getNumber());
    assertEquals("remote run", log.getMessage());
    final List<String> changes = new ArrayList<String>();
    for (ISVNLogMessageChangePath path : log.getChangedPaths()) {
      changes.add(path.getAction() + " " + path.getPath());
    }
    // Sorted so that the assertion does not depend on the order in which the log lists its paths.
    changes.sort(null);
    assertEquals(List.of("A /src/New.java", "D /B.txt", "M /src/A.java"), changes);
    assertEquals("a2", new String(myClient.getContent(myRepository.appendPath("src/A.java"), SVNRevision.HEAD).readAllBytes()));
    // The repository holds the session's a2, while the working copy keeps the later a3 edit.
    assertEquals("a3", read("src/A.java"));
    assertTrue(events.stream().anyMatch(event -> event.getResource().equals(myProject.getFile("src/A.java"))));
  }

  @Test
  public void validationRefusesFilesChangedSinceTheSession() throws Exception {
    write("src/A.java", "a2");
    // After this commit A.java is at revision 2 in the working copy, while the later sessions
    // claim other bases for it.
    myClient.commit(new File[]{new File(myWorkingCopy, "src/A.java")}, "second", false);
    write("src/A.java", "a3");
    write("src/New.java", "new");

    try {
      // A session with no files is refused with the empty-paths message.
      mySubscriber.doDelayedCommit(session(), myMonitor);
      fail();
    } catch (ITCCommitter.ValidationException e) {
      assertEquals(Messages.getString("SVNSubscriber.empty.paths.error.message"), e.getStatus().getMessage());
    }
    try {
      mySubscriber.doDelayedCommit(session("src/A.java", "1", "B.txt", "1"), myMonitor);
      fail();
    } catch (ITCCommitter.ValidationException e) {
      // Only A.java is reported, since it is based on 1 but now at 2; B.txt is still at its
      // claimed revision 1.
      assertEquals(1, e.getStatus().getChildren().length);
      assertTrue(e.getStatus().getChildren()[0].getMessage().contains("(A.java)"));
    }
    // Refused commits change neither the repository nor the local edit.
    assertEquals(2, myClient.getInfo(myRepository).getRevision().getNumber());
    assertEquals("a3", read("src/A.java"));

    // A.java is at the session's revision, B.txt older than it, New.java new in both.
    mySubscriber.doDelayedCommit(session("src/A.java", "2", "B.txt", "5", "src/New.java", "empty"), myMonitor);
    assertEquals(3, myClient.getInfo(myRepository).getRevision().getNumber());
  }

  @Test
  public void revertIsRefusedAndPrepareDoesNothing() throws Exception {
    // Null arguments are accepted; prepare is expected to return without effect.
    mySubscriber.prepare(null, null, myMonitor);
    try {
      mySubscriber.revert(List.of(myProject.getFile("src/A.java")), myMonitor);
      fail();
    } catch (TeamException e) {
      assertEquals("Revert Unsupported", e.getMessage());
    }
  }

  /**
   * The host's session of the given files, each followed by the revision it is based on.
   */
  private RemoteRunExample.Session session(final String... filesAndRevisions) throws IOException {
    // Arguments come in pairs of path and revision: session("src/A.java", "1", "B.txt", "1") adds
    // two files, reading their content at the moment of the call.
    final RemoteRunExample.Session session = new RemoteRunExample.Session("remote run");
    for (int i = 0; i < filesAndRevisions.length; i += 2) {
      session.add(myProject.getFile(new Path(filesAndRevisions[i])), filesAndRevisions[i + 1]);
    }
    return session;
  }

  private void write(final String path, final String content) throws IOException {
    final File file = new File(myWorkingCopy, path);
    // Creates missing parent folders such as src/gen.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), content);
  }

  private String read(final String path) throws IOException {
    // Files.readString decodes as UTF-8, the same charset Files.writeString used in write.
    return Files.readString(new File(myWorkingCopy, path).toPath());
  }
}
