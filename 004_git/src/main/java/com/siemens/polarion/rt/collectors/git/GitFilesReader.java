/*
 * Reads file contents from one fixed commit of a Git repository through JGit. The constructor
 * resolves the revision string to a commit once and keeps that commit's root tree. Each getContent
 * call then walks that tree for a single path and returns the whole blob as an in-memory stream.
 * The RevWalk opened here is shared state that close releases, so instances belong in
 * try-with-resources; the Repository is only borrowed and is not closed here.
 */
package com.siemens.polarion.rt.collectors.git;

import static com.siemens.polarion.rt.benchmarks.RtBenchmark.Actions.COLLECTING_FILES_GIT;
import static com.siemens.polarion.rt.benchmarks.RtBenchmark.What.FILE_LOADED;

import com.polarion.subterra.base.location.ILocation;
import com.polarion.subterra.base.location.Location;
import com.siemens.polarion.rt.benchmarks.RtBenchmark;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.jetbrains.annotations.NotNull;

public class GitFilesReader implements Closeable {
    @NotNull private Repository repository;
    @NotNull private RevWalk revWalk;
    @NotNull private String revision;
    @NotNull private RevTree tree;

    public GitFilesReader(@NotNull Repository repository, @NotNull String revision) throws IOException {
        this.repository = repository;
        this.revision = revision;
        this.revWalk = new RevWalk(repository);
        // Any revision string Repository.resolve accepts works here, such as a full commit id or
        // "HEAD"; the tree is taken from the parsed commit.
        ObjectId lastProcessedRevisionId = repository.resolve(revision);
        RevCommit commit = revWalk.parseCommit(lastProcessedRevisionId);
        tree = commit.getTree();
    }

    @NotNull public InputStream getContent(@NotNull ILocation fileLocation) {
        TreeWalk treeWalk = new TreeWalk(repository);
        try {
            treeWalk.addTree(tree);
            treeWalk.setRecursive(true);
            String filePath = getRelativePath(fileLocation);
            // PathFilter matches the path and anything below it, and the walk is recursive, so the
            // first entry reached is the one whose contents are returned.
            treeWalk.setFilter(PathFilter.create(filePath));
            if (!treeWalk.next()) {
                throw new RuntimeException("File " + filePath + " not found in " + revision);
            }

            ObjectId objectId = treeWalk.getObjectId(0);
            ObjectLoader loader = repository.open(objectId);

            RtBenchmark.log(COLLECTING_FILES_GIT, FILE_LOADED,
                    "File:" + fileLocation.getLocationPath() + "#size: " + loader.getSize(), null);

            // The blob is read fully into memory, so the returned stream holds no Git resources
            // and needs no extra cleanup.
            return new ByteArrayInputStream(loader.getBytes());

        } catch (Exception e) {
            // Every failure, including the not-found case thrown above, reaches callers as an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }
        finally {
            // The per-call tree walk is released on every path, while the shared revWalk lives
            // until close.
            treeWalk.release();
        }
    }

    @NotNull
    private String getRelativePath(@NotNull ILocation path) {
        ILocation rootLocation = Location.getLocationWithRepository(path.getRepositoryName(), "/");
        return path.getRelativeLocation(rootLocation).getLocationPath();
    }


    @Override public void close() throws IOException {
        revWalk.dispose();
    }
}
