/*
 * Runs the plug-in's Subversion provider outside the IDE. boot starts an OSGi framework with
 * Eclipse bundles from the class path and from the STUB_BUNDLES folders. share imports a working
 * copy as a project mapped to the SVN provider. run refreshes the provider's subscriber, prints
 * each named file's state, gathers the files into a Session and asks for a delayed commit.
 * ClassPathBundles maps classes to installed bundles using ourFramework, which boot sets.
 */
package jetbrains.teamcity.vcs.svn.subclipse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.vcs.ITCCommitter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;

/**
 * The start: does the host's part (Eclipse with the plug-in's core) and no more. Boots the Eclipse
 * runtime, shares a Subversion working copy as a project, and runs the provider's jobs on files of it:
 * <pre>RemoteRunExample &lt;working copy&gt; &lt;commit comment&gt; [file...]</pre>
 */
public class RemoteRunExample {
  /**
   * Installed but not started, so the started bundles can resolve their dependencies against them.
   */
  private static final String[] INSTALL_ONLY = {"org.osgi.service.prefs", "org.osgi.service.component", "org.osgi.util.promise",
    "org.osgi.util.function", "com.sun.jna", "com.sun.jna.platform", "org.eclipse.equinox.app", "org.eclipse.core.contenttype",
    "org.eclipse.core.filesystem", "org.eclipse.core.expressions", "org.eclipse.compare.core"};
  /**
   * Started in this order once every bundle is installed.
   */
  private static final String[] START = {"org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.core.jobs",
    "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.eclipse.core.runtime", "org.eclipse.core.resources",
    "org.eclipse.team.core"};
  /**
   * Relative to the current folder; boot turns each into an absolute reference: location.
   */
  static final String[] STUB_BUNDLES = {"stubs/bundles/org.tigris.subversion.subclipse.core", "stubs/bundles/org.tigris.subversion.clientadapter"};
  private static Framework ourFramework;

  public static void main(final String[] args) throws Exception {
    // The working copy and the comment are required; file arguments from index 2 on are optional.
    if (args.length < 2) {
      System.out.println("Usage: RemoteRunExample <working copy> <commit comment> [file...]");
      return;
    }
    boot();
    try {
      run(new File(args[0]).getAbsoluteFile(), args[1], args);
    } finally {
      // Saves the workspace and stops the framework even when run fails, waiting at most 30000 ms
      // for the stop to finish.
      ResourcesPlugin.getWorkspace().save(true, null);
      ourFramework.stop();
      ourFramework.waitForStop(30000);
    }
  }

  private static void run(final File workingCopy, final String comment, final String[] args) throws Exception {
    final NullProgressMonitor monitor = new NullProgressMonitor();
    final IProject project = share(workingCopy);
    final SubclipseRemoteRunProvider provider = new SubclipseRemoteRunProvider();
    System.out.println("Provider " + provider.getOrderId() + ": active " + provider.isActive() + ", ordered " + provider.getConstraint());
    if (!provider.isActive()) {
      System.out.println("The Subclipse bundles or the svn client are missing: nothing to do.");
      return;
    }
    final ProxySubscriber subscriber = (ProxySubscriber) provider.getSubscriber();
    // The subscriber must see the current disk state before getSyncInfo is asked.
    subscriber.refresh(new IResource[]{project}, IResource.DEPTH_INFINITE, monitor);
    final Session session = new Session(comment);
    for (int i = 2; i < args.length; i++) {
      final IFile file = project.getFile(new Path(args[i]));
      final SVNSyncInfo info = (SVNSyncInfo) subscriber.getSyncInfo(file);
      System.out.println(args[i] + ": " + SyncInfo.kindToString(info.getKind()) + ", revision " + info.getRevision() +
                         ", remote id " + info.getRemoteID() + ", copied " + info.isCopied() +
                         ", resource URI " + subscriber.getResourceURI(file, monitor));
      // The revision reported for each file becomes its base in the session, and "empty" is
      // reported for a new file.
      session.add(file, info.getRevision());
    }
    try {
      subscriber.doDelayedCommit(session, monitor);
      final ISVNClientAdapter client = SVNProviderPlugin.getPlugin().getSVNClient();
      System.out.println("Committed: the repository is at revision " +
                         client.getInfo(client.getInfoFromWorkingCopy(workingCopy).getRepository()).getRevision());
    } catch (ITCCommitter.ValidationException e) {
      System.out.println("Refused: " + e.getStatus().getMessage());
      for (IStatus status : e.getStatus().getChildren()) {
        System.out.println("  " + status.getMessage());
      }
    }
    provider.dispose();
  }

  /**
   * Imports the working copy as a project and shares it with the SVN provider, as a user of the IDE does.
   */
  static IProject share(final File workingCopy) throws CoreException {
    final IWorkspace workspace = ResourcesPlugin.getWorkspace();
    // The project takes the folder's last name segment; IProject.create fails when a project of
    // that name already exists.
    final IProjectDescription description = workspace.newProjectDescription(workingCopy.getName());
    description.setLocation(Path.fromOSString(workingCopy.getPath()));
    final IProject project = workspace.getRoot().getProject(workingCopy.getName());
    project.create(description, null);
    project.open(null);
    // Mapping attaches the Subversion team provider, so the subscriber treats the project's files
    // as versioned.
    RepositoryProvider.map(project, SVNProviderPlugin.getTypeId());
    return project;
  }

  /**
   * Boots the Eclipse runtime once for this JVM: the bundles from the class path and the Subclipse
   * stand-in's bundle folders, all sharing the classes of the class path.
   */
  static synchronized void boot() throws Exception {
    // Synchronized with this early return, so concurrent or repeated callers boot only once.
    if (ourFramework != null) return;
    final Map<String, String> properties = new HashMap<String, String>();
    // the framework's own loader holds the class path when it is not the application's (exec:java)
    final boolean onClassPath = RemoteRunExample.class.getClassLoader() == ClassLoader.getSystemClassLoader();
    // Chooses the class path loader as the bundles' parent when it is the application loader, and
    // the framework's own loader otherwise.
    properties.put("osgi.parentClassloader", onClassPath ? "app" : "fwk");
    // Delegating every package to the parent loader lets bundles and the class path share the same
    // classes instead of loading copies.
    properties.put("org.osgi.framework.bootdelegation", "*");
    properties.put(Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath());
    // Cleans the storage on first init, so bundles installed by an earlier run in target/osgi are
    // dropped.
    properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    properties.put("osgi.instance.area", Files.createTempDirectory("workspace").toUri().toString());
    // Takes the first framework factory found on the class path; iterator().next() throws when
    // none is present.
    final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
    framework.start();
    final BundleContext context = framework.getBundleContext();
    final Map<String, String> locations = new HashMap<String, String>();
    final Enumeration<URL> manifests = RemoteRunExample.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
    while (manifests.hasMoreElements()) {
      final URL manifest = manifests.nextElement();
      final String name = new Manifest(manifest.openStream()).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
      final String url = manifest.toString();
      if (name != null && url.startsWith("jar:")) {
        // "org.eclipse.core.runtime; singleton:=true" gives the name org.eclipse.core.runtime.
        // "jar:file:/x/a.jar!/META-INF/MANIFEST.MF" gives "reference:file:/x/a.jar". Manifests
        // outside jars are skipped.
        locations.put(name.split(";")[0].trim(), "reference:" + url.substring(4, url.indexOf("!/")));
      }
    }
    for (String name : INSTALL_ONLY) {
      context.installBundle(locations.get(name));
    }
    final List<Bundle> bundles = new ArrayList<Bundle>();
    for (String name : START) {
      bundles.add(context.installBundle(locations.get(name)));
    }
    for (String folder : STUB_BUNDLES) {
      bundles.add(context.installBundle("reference:" + new File(folder).getAbsoluteFile().toURI()));
    }
    // Set before the bundles start, so ClassPathBundles, which answers empty while this is null,
    // can map classes during their start-up.
    ourFramework = framework;
    for (Bundle bundle : bundles) {
      bundle.start();
    }
  }

  /**
   * Tells the framework which bundle a class of the class path belongs to.
   */
  public static class ClassPathBundles implements FrameworkUtilHelper {
    @Override
    public Optional<Bundle> getBundle(final Class<?> classFromBundle) {
      final CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
      if (ourFramework == null || source == null) return Optional.empty();
      // Matches the "reference:" location form that boot installed jars with, so a class resolves
      // to the bundle from its own jar.
      return Optional.ofNullable(ourFramework.getBundleContext().getBundle("reference:" + source.getLocation()));
    }
  }

  /**
   * The host's remote run session: the files as they are now, each with the revision it is based on.
   */
  static class Session implements IRemoteRunSessionData {
    private final String myComment;
    /**
     * Insertion order fixes the order of getPaths and toPaths; adding the same file again replaces
     * its revision and content.
     */
    private final Map<String, String> myVersions = new LinkedHashMap<String, String>();
    private final Map<String, byte[]> myContents = new HashMap<String, byte[]>();

    Session(final String comment) {
      myComment = comment;
    }

    void add(final IFile file, final String version) throws IOException {
      final File local = file.getLocation().toFile();
      myVersions.put(local.getPath(), version);
      // A file missing on disk gets null content, which the session data contract reads as a
      // deletion.
      myContents.put(local.getPath(), local.isFile() ? Files.readAllBytes(local.toPath()) : null);
    }

    public Collection<String> getPaths() {
      return myVersions.keySet();
    }

    public IPath[] toPaths() {
      final List<IPath> paths = new ArrayList<IPath>();
      for (String path : getPaths()) {
        paths.add(Path.fromOSString(path));
      }
      return paths.toArray(new IPath[paths.size()]);
    }

    public String getVersion(final String path) {
      return myVersions.get(path);
    }

    public byte[] getContent(final String path) {
      return myContents.get(path);
    }

    public IResource getResource(final String path) {
      // Gives null when the path lies in no project of the workspace.
      return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(path));
    }

    public String getComment() {
      return myComment;
    }
  }
}
