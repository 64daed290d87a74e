/*
 * End-to-end tests of link collection against the running test server. They build a local SVN
 * repository and a Git repository holding sample files, write a project configuration pointing at
 * them, trigger or schedule collections, then poll the server for the names of the files linked to
 * a work item. The first test also commits changes and checks that a second collection replaces
 * and removes links; the second shrinks the configuration and checks that the links of the dropped
 * repository and parser disappear; the third relies on a cron schedule alone.
 */
package com.siemens.polarion.rt.server;

import static com.siemens.polarion.rt.server.RtTestServer.get;
import static com.siemens.polarion.rt.server.RtTestServer.token;
import static com.siemens.polarion.rt.server.RtTestServer.writeProject;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.siemens.polarion.rt.communication.RtRepositoryId;
import com.siemens.polarion.rt.communication.RtServerAccessor;
import com.siemens.polarion.rt.communication.connection.links.RtLinkData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

class RtCollectionTest {

    /**
     * Java sample: the class comment links WI-1 without a project, so it takes the collected
     * project's id, while the method comment links WI-2 in project COL explicitly.
     */
    private static final String JAVA = "package pkg;\n/** @wi.implements WI-1 the service */\npublic class Service {\n"
            + "    // @wi.tests COL/WI-2 runs it\n    public void run(int times, String name) {\n    }\n}\n";
    /**
     * XML sample whose comment links WI-1, found only when the XML parser is configured.
     */
    private static final String XML = "<config>\n  <!-- @wi WI-1 settings -->\n  <entry/>\n</config>\n";

    @BeforeAll
    static void startServer() throws Exception {
        RtTestServer.start();
    }

    @Test
    void collectsSvnAndGitRepositoriesAndFollowsNewCommits() throws Exception {
        Path root = Files.createTempDirectory("rt-repositories");
        SVNURL svnUrl = svnRepository(root);
        Path gitDir = gitRepository(root);
        SVNClientManager svn = SVNClientManager.newInstance();
        Git git = Git.open(gitDir.toFile());

        // Both repositories and the XML parser, no schedule; the change notification makes the
        // server read the new configuration before collection starts.
        writeProject("COL", project(svnUrl, gitDir, true, null));
        get("/configuration-change/COL", token());
        RtServerAccessor.get().startCollection("COL", List.of(new RtRepositoryId("code", "svn"), new RtRepositoryId("code", "git")));
        // WI-1 appears in Service.java and config.xml from SVN and Main.java from Git; Other.java
        // lies outside the configured src folder and notes.txt has no parser, so neither counts.
        // WI-2 is only in the two Java files.
        assertEquals("[Main.java, Service.java, config.xml]", waitForLinks("COL", "WI-1", 3).toString());
        assertEquals("[Main.java, Service.java]", waitForLinks("COL", "WI-2", 2).toString());

        File workingCopy = root.resolve("wc").toFile();
        // Checks out trunk so the SVN files can be changed and committed.
        svn.getUpdateClient().doCheckout(svnUrl.appendPath("trunk", false), workingCopy, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        // Moves Service.java's class link from WI-1 to WI-3 and removes config.xml in the same
        // commit; the Git side then loses Main.java.
        Files.write(workingCopy.toPath().resolve("src/pkg/Service.java"), JAVA.replace("WI-1", "WI-3").getBytes(StandardCharsets.UTF_8));
        svn.getWCClient().doDelete(new File(workingCopy, "src/config.xml"), false, false);
        svn.getCommitClient().doCommit(new File[] {workingCopy}, false, "change", null, null, false, false, SVNDepth.INFINITY);
        git.rm().addFilepattern("app/Main.java").call();
        git.commit().setMessage("remove").call();

        RtServerAccessor.get().startCollection("COL", List.of(new RtRepositoryId("code", "svn"), new RtRepositoryId("code", "git")));
        assertEquals("[Service.java]", waitForLinks("COL", "WI-3", 1).toString());
        // Waiting for zero links means WI-1 must disappear from every file, the deleted and
        // rewritten ones included.
        assertEquals("[]", waitForLinks("COL", "WI-1", 0).toString());
    }

    /**
     * Imports the sample Java and XML files under trunk/src and another Java file under
     * trunk/other, and returns the repository URL.
     */
    static SVNURL svnRepository(Path root) throws Exception {
        Path svnSources = write(root.resolve("svn-src"), "pkg/Service.java", JAVA);
        write(svnSources, "config.xml", XML);
        Path svnOther = write(root.resolve("svn-other"), "Other.java", JAVA.replace("Service", "Other"));
        SVNURL svnUrl = SVNRepositoryFactory.createLocalRepository(root.resolve("svn").toFile(), true, false);
        SVNClientManager svn = SVNClientManager.newInstance();
        // two revisions: a repository at revision 1 counts as never collected
        svn.getCommitClient().doImport(svnSources.toFile(), svnUrl.appendPath("trunk/src", false), "init", null, false, true, SVNDepth.INFINITY);
        // This file is outside the src folder that the configuration collects.
        svn.getCommitClient().doImport(svnOther.toFile(), svnUrl.appendPath("trunk/other", false), "other", null, false, true, SVNDepth.INFINITY);

        return svnUrl;
    }

    static Path gitRepository(Path root) throws Exception {
        // The text file carries a link but no parser handles its extension, so it must never be
        // counted.
        Path gitDir = write(root.resolve("git"), "app/Main.java", JAVA.replace("Service", "Main"));
        write(gitDir, "app/notes.txt", "@wi WI-1 not parsed");
        // The repository is initialized after the files are written so that adding "." commits
        // them all.
        Git git = Git.init().setDirectory(gitDir.toFile()).call();
        git.add().addFilepattern(".").call();
        git.commit().setMessage("init").call();

        return gitDir;
    }

    @Test
    void dropsTheLinksOfARepositoryAndOfAParserThatTheConfigurationDrops() throws Exception {
        Path root = Files.createTempDirectory("rt-repositories");
        SVNURL svnUrl = svnRepository(root);
        Path gitDir = gitRepository(root);
        writeProject("DROP", project(svnUrl, gitDir, true, null));
        get("/configuration-change/DROP", token());
        RtServerAccessor.get().startCollection("DROP", List.of(new RtRepositoryId("code", "svn"), new RtRepositoryId("code", "git")));
        assertEquals("[Main.java, Service.java, config.xml]", waitForLinks("DROP", "WI-1", 3).toString());

        // Keeps only the SVN repository and drops the XML parser, so of WI-1's three files only
        // Service.java should remain.
        writeProject("DROP", project(svnUrl, null, false, null));
        get("/configuration-change/DROP", token());
        assertEquals("[Service.java]", waitForLinks("DROP", "WI-1", 1).toString());
    }

    @Test
    void collectsOnTheConfiguredSchedule() throws Exception {
        Path gitDir = gitRepository(Files.createTempDirectory("rt-repositories"));
        // A cron of all stars fires every second, so the links arrive without any explicit start
        // of collection.
        writeProject("CRON", project(null, gitDir, false, "* * * * * *"));
        get("/configuration-change/CRON", token());
        assertEquals("[Main.java]", waitForLinks("CRON", "WI-1", 1).toString());
    }

    /** A project with the SVN and the Git repository (each left out when null), the Java parser, the XML parser and a schedule. */
    static String project(SVNURL svnUrl, Path gitDir, boolean withXml, String cron) {
        // Repository configurations are strings of type and key=value pairs separated by
        // semicolons; the SVN repository is limited to branch trunk and folder src, the Git one
        // reads master from its root, and the comma between them is added only when both are
        // present.
        return "{\"repositoryConfigurations\": [\"svn;id=svnRepo;url=" + svnUrl + "\", \"git;id=gitRepo;path=" + gitDir + "/.git\"],"
                + " \"categories\": [{\"id\": \"code\", \"name\": \"Code\", \"fileParsers\": ["
                + "{\"id\": \"java\", \"name\": \"com.siemens.polarion.rt.parsers.java\", \"extensions\": \"java\"}"
                + (withXml ? ", {\"id\": \"xml\", \"name\": \"com.siemens.polarion.rt.parsers.xml\", \"extensions\": \"xml\"}" : "") + "],"
                + (cron == null ? "" : " \"schedulers\": [{\"cron\": \"" + cron + "\"}],") + " \"repositories\": ["
                + (svnUrl == null ? "" : "{\"id\": \"svn\", \"repository\": \"svnRepo\", \"branches\": [{\"id\": \"trunk\", \"path\": \"trunk\"}], \"paths\": [{\"dir\": \"src\"}]}")
                + (svnUrl != null && gitDir != null ? ", " : "")
                + (gitDir == null ? "" : "{\"id\": \"git\", \"repository\": \"gitRepo\", \"branches\": [{\"id\": \"master\", \"path\": \"\"}]}") + "]}]}";
    }

    /**
     * Returns the root, not the file, so callers can write more files into the same tree, as the
     * SVN sources are.
     */
    static Path write(Path root, String file, String content) throws Exception {
        Path path = root.resolve(file);
        Files.createDirectories(path.getParent());
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        return root;
    }

    /** The file names of a work item's links once they are as many as expected (at most 30 s). */
    static TreeSet<String> waitForLinks(String projectId, String workItem, int expected) throws InterruptedException {
        // A TreeSet sorts the names, which makes the string form comparable regardless of the
        // server's order.
        TreeSet<String> files = new TreeSet<>();
        // Polls up to 300 times at 100 ms; if the count never matches, the last seen names are
        // returned so the caller's assertion shows what was found.
        for (int i = 0; i < 300; i++) {
            List<RtLinkData> links = RtServerAccessor.get().getWorkItemLinks(projectId, workItem);
            files = links.stream().map(link -> link.fileName).collect(Collectors.toCollection(TreeSet::new));
            if (links.size() == expected) {
                break;
            }
            Thread.sleep(100);
        }
        return files;
    }
}
