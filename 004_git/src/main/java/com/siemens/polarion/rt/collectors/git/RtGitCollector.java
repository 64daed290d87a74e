/*
 * Collects files from a local, non-bare Git repository for exactly one configured branch.
 * initialize opens the repository named by the connection configuration and checks it. The inner
 * GitBranchCollector then, on the first run, lists every file under the configured locations at
 * HEAD; on later runs it diffs each commit since the remembered revision against its first parent.
 * In both cases it registers adds and removals in the branch context. Contents are then read
 * through GitFilesReader from the revision now remembered, and the remembered state is rewritten
 * as the revision and its commit time. The repository is shared by all steps and closed in
 * dispose.
 */
package com.siemens.polarion.rt.collectors.git;

import static com.siemens.polarion.rt.benchmarks.RtBenchmark.Actions.COLLECTING_BRANCH_GIT;
import static com.siemens.polarion.rt.benchmarks.RtBenchmark.What.CHANGED_COLLECTED;
import static com.siemens.polarion.rt.benchmarks.RtBenchmark.What.HEAD_REVISION_PROCESSED;
import static com.siemens.polarion.rt.benchmarks.RtBenchmark.What.LAST_REVISION_LOADED;
import static com.siemens.polarion.rt.benchmarks.RtBenchmark.What.LAST_REVISION_PROCESSED;
import static com.siemens.polarion.rt.benchmarks.RtBenchmark.What.LAST_REVISION_SAVED;

import com.polarion.platform.repository.external.git.IGitRtRepositoryConfiguration;
import com.polarion.subterra.base.location.ILocation;
import com.polarion.subterra.base.location.Location;
import com.siemens.polarion.rt.collectors.RtAbstractCollector;
import com.siemens.polarion.rt.collectors.RtBranchCollectContext;
import com.siemens.polarion.rt.benchmarks.RtBenchmark;
import com.siemens.polarion.rt.benchmarks.RtBenchmarkTime;
import com.siemens.polarion.rt.collectors.api.RtBranchConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.jetbrains.annotations.NotNull;

public class RtGitCollector extends RtAbstractCollector {
    @NotNull
    private static final Logger log = Logger.getLogger(RtGitCollector.class);

    /**
     * Both fields are set in initialize and read by the inner branch collector; repository stays
     * null if opening it throws.
     */
    private IGitRtRepositoryConfiguration connectionConfig;
    private Repository repository;

    @Override protected boolean initialize() {
        connectionConfig = (IGitRtRepositoryConfiguration) context.getConfiguration().connectionConfiguration();
        // The configured local repository path is used as the Git directory itself.
        repository = createRepository(connectionConfig.getLocalRepository());

        return validate();
    }

    @NotNull
    private Repository createRepository(@NotNull String repoPath) {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        try {
            return builder.setGitDir(new File(repoPath)).build();
        } catch (IOException e) {
            // An open failure aborts the run; the base class still calls dispose, where repository
            // is then null.
            throw new RuntimeException(e);
        }
    }

    private boolean validate() {
        if (repository.isBare()) {
            warnCannotCollect("Resource Traceability does not support bare repositories. Please clone the repository as a non-bare repository.");
            return false;
        }

        List<RtBranchConfiguration> branches = context.getConfiguration().branches();
        // Exactly one branch is accepted, so the base class loop runs GitBranchCollector once per
        // run.
        if (branches.size() != 1) {
            warnCannotCollect("The Polarion Git collector does not yet support collection from multiple branches. Please configure it for a single branch only.");
            return false;
        }

        return true;
    }

    private void warnCannotCollect(@NotNull String reason) {
        log.warn(String.format("Cannot collect resources from repository %s. %s", context.getConfiguration().id(), reason));
    }

    @Override protected void collectBranch(@NotNull RtBranchCollectContext branchCollectContext) {
        new GitBranchCollector(branchCollectContext).collect();
    }

    @Override protected void dispose() {
        // Null when opening the repository failed, because dispose runs from a finally block.
        if (repository != null) {
            repository.close();
        }
    }

    private class GitBranchCollector {
        @NotNull private RtBranchCollectContext branchCollectContext;
        @NotNull private RtBranchConfiguration branch;
        /**
         * Null until a remembered state is loaded or HEAD is processed; null is what marks a first
         * collection.
         */
        private String lastProcessedRevision;
        /**
         * Commit time in seconds as JGit reports it; it stays 0 when the stored state has no
         * parsable time, which disables the time cut-off in processChanges.
         */
        private long lastProcessedTime; // used for date filtering

        public GitBranchCollector(@NotNull RtBranchCollectContext branchCollectContext) {
            this.branchCollectContext = branchCollectContext;
            branch = branchCollectContext.getBranch();
        }

        public void collect() {
            // When the checked-out branch differs from the configured one, the run is skipped and
            // the remembered state is left untouched.
            if (!validate()) {
                return;
            }
            RtBenchmarkTime bmTime = RtBenchmark.createTime();
            loadLastProcessedRevision();
            bmTime = RtBenchmark.log(COLLECTING_BRANCH_GIT, LAST_REVISION_LOADED, branch.id(), bmTime);
            // The remembered revision must be loaded first, because it decides between a full
            // listing at HEAD and an incremental diff.
            if (isFirstCollection()) {
                processHeadRevision();
                bmTime = RtBenchmark.log(COLLECTING_BRANCH_GIT, HEAD_REVISION_PROCESSED, branch.id(), bmTime);
            }
            else {
                processChanges();
                bmTime = RtBenchmark.log(COLLECTING_BRANCH_GIT, LAST_REVISION_PROCESSED, branch.id(), bmTime);
            }

            // Runs in both cases and reads contents from lastProcessedRevision, which by now names
            // HEAD.
            collectChanges();
            bmTime = RtBenchmark.log(COLLECTING_BRANCH_GIT, CHANGED_COLLECTED, branch.id(), bmTime);
            // State is saved only after collection finishes, so an exception above leaves the old
            // state for the next run.
            saveLastProcessedRevision();
            RtBenchmark.log(COLLECTING_BRANCH_GIT, LAST_REVISION_SAVED, branch.id(), bmTime);
        }

        private boolean validate() {
            try {
                // getBranch gives the short name of the checked-out branch, for example "master",
                // which must equal the configured branch id.
                String repositoryBranch = repository.getBranch();
                if (branch.id().equals(repositoryBranch)) {
                    return true;
                }
                else {
                    warnCannotCollect(String.format(
                            "The current branch of the repository must match the configured %s branch, but it is %s.",
                            branch.id(), repositoryBranch));
                    return false;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private void collectChanges() {
            // All contents come from this single revision, not from the commit in which each file
            // changed; the reader is closed once collect returns.
            try (GitFilesReader reader = new GitFilesReader(repository, lastProcessedRevision)) {
                branchCollectContext.collect(fileInfo -> {
                    ILocation fileLocation = fileInfo.getLocation();
                    return reader.getContent(fileLocation);
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private boolean isFirstCollection() {
            if (lastProcessedRevision == null) {
                return true;
            }
            return false;
        }

        // the remembered state has the form <revision>_<commit time>
        private void loadLastProcessedRevision() {
            String lastProcessed = branchCollectContext.getRememberedState();
            if (lastProcessed != null) {
                String[] lastProcSplit = lastProcessed.split("_");
                // For example, "a1b2_1500" gives revision "a1b2" and time 1500; an older "a1b2"
                // has no second part and leaves the time at 0.
                lastProcessedRevision = lastProcSplit[0];

                try {
                    //this is for backward compatibility where time did not exist
                    lastProcessedTime = Long.parseLong(lastProcSplit[1]);
                }
                catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    //ignored
                }
            }
        }

        private void saveLastProcessedRevision() {
            if (lastProcessedRevision != null) {
                // Written in the same revision_time form that loadLastProcessedRevision parses.
                branchCollectContext.setRememberedState(lastProcessedRevision + "_" + lastProcessedTime);
            }
        }

        private void processHeadRevision() {
            try {
                Ref head = repository.getRef("HEAD");
                ObjectId oId = head.getObjectId();
                // HEAD becomes the remembered revision before files are listed, so collectChanges
                // later reads the same commit.
                lastProcessedRevision = oId.getName();
                lastProcessedTime = getHeadRevisionTime(oId);

                // Each configured location is listed separately; a file reached through
                // overlapping locations collapses into one entry in the branch context's map.
                branch.locations().forEach(location -> collectFilesInPath(location, oId));

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private long getHeadRevisionTime(@NotNull ObjectId headId) throws IOException {
            RevWalk walk = new RevWalk(repository);
            try {
                RevCommit headCommit = walk.parseCommit(headId);
                return headCommit.getCommitTime();
            }
            finally {
                walk.dispose();
            }
        }

        private void collectFilesInPath(@NotNull ILocation location, @NotNull ObjectId objectId) {
            String path = getRelativePath(location);
            Set<ILocation> files = collectFiles(path, objectId);

            files.forEach(fileLocation -> branchCollectContext.registerAddedFileLocation(fileLocation));
        }

        @NotNull private Set<ILocation> collectFiles(@NotNull final String path, @NotNull final ObjectId objectId) {

            final Set<ILocation> files = new HashSet<>();

            final RevWalk walk = new RevWalk(repository);
            try {
                final RevCommit commit = walk.parseCommit(objectId);
                final RevTree tree = commit.getTree();

                TreeWalk treeWalk = new TreeWalk(repository);
                treeWalk.addTree(tree);
                treeWalk.setRecursive(true);

                // An empty path or "/" means the whole tree, so no filter is set.
                if (!path.isEmpty() && !"/".equals(path)) {
                    treeWalk.setFilter(PathFilter.create(path));
                }

                while (treeWalk.next()) {
                    // Each file becomes an absolute location tagged with the commit id as its
                    // revision.
                    files.add(branchCollectContext.createAbsoluteLocation(treeWalk.getPathString(), objectId.getName()));
                }
                treeWalk.release();

                return files;
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                walk.dispose();
            }
        }

        @NotNull
        private String getRelativePath(@NotNull ILocation path) {
            ILocation rootLocation = Location.getLocationWithRepository(path.getRepositoryName(), "/");
            return path.getRelativeLocation(rootLocation).getLocationPath();
        }

        private void processChanges() {
            RevWalk revWalk = null;
            try {
                // Null when the stored revision no longer resolves. The loop below then stops only
                // at the stored time.
                AnyObjectId lastRevObj = repository.resolve(lastProcessedRevision);
                revWalk = new RevWalk(repository);

                AnyObjectId headId = repository.resolve("HEAD");
                // When HEAD still equals the stored revision, no commit is scanned, and collect
                // then reads from and saves the same revision.
                if (headId.getName().equals(lastProcessedRevision)) {
                    //work is already complete, no processing and no saving necessary. the repository is up to date
                    return;
                }
                RevCommit root = revWalk.parseCommit(headId);
                revWalk.markStart(root);


                // first determine all commits between last processed revision and HEAD

                List<RevCommit> commits = new ArrayList<>();

                // The walk starts at HEAD and stops at the stored commit or at the first commit
                // older than the stored time. For example, with a stored time of 1500, a commit at
                // 1499 ends the loop, while one at 1500 is still taken unless it is the stored
                // commit itself. With a time of 0, only the stored commit ends it.
                for (RevCommit commit : revWalk) {
                    if (commit.equals(lastRevObj) || (lastProcessedTime > commit.getCommitTime())) {
                        //again, we know that the last processed revision was already handled
                        //we can stop looking
                        break;
                    }

                    // insert in reverse order so that the list starts with the
                    // earliest new commit
                    commits.add(0, commit);
                }

                // Oldest-first processing lets later registrations override earlier ones in the
                // branch context; for example, an add followed by a delete leaves only the
                // removal.
                for (RevCommit commit : commits) {
                    processCommit(commit);
                }


                // remember HEAD as the last processed revision
                lastProcessedRevision = headId.getName();
                // HEAD's commit time is stored with it, so the next run can still cut off by time
                // if the revision no longer resolves.
                lastProcessedTime = revWalk.parseCommit(headId).getCommitTime();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (revWalk != null) {
                    revWalk.dispose();
                }
            }
        }

        private void processCommit(@NotNull RevCommit commit) throws IOException {
            for (DiffEntry diff : parseChanges(commit)) {
                // Both locations are built for every entry and tagged with this commit's id; only
                // the one matching the change type is used.
                ILocation oldFileLocation = branchCollectContext.createAbsoluteLocation(diff.getOldPath(), commit.getId().name());
                ILocation newFileLocation = branchCollectContext.createAbsoluteLocation(diff.getNewPath(), commit.getId().name());

                switch (diff.getChangeType())
                {
                    case DELETE:
                        branchCollectContext.registerRemovedLocation(oldFileLocation);
                        break;
                    // A rename is registered as a removal of the old path plus an add of the new
                    // one, whereas a copy only adds and leaves its source in place.
                    case RENAME:
                        branchCollectContext.registerRemovedLocation(oldFileLocation);
                        branchCollectContext.registerAddedFileLocation(newFileLocation);
                        break;
                    case ADD:
                    case MODIFY:
                    case COPY:
                        branchCollectContext.registerAddedFileLocation(newFileLocation);
                        break;
                }
            }
        }

        @NotNull
        private List<DiffEntry> parseChanges(@NotNull RevCommit commit) throws IOException {
            debug("commit:" + commit.getId().getName());
            List<DiffEntry> changes = new ArrayList<>();
            // only the first parent is compared
            if (commit.getParents().length > 0) {
                // A commit without parents skips this block and returns an empty list, so its
                // files are never registered here.
                RevCommit parent = commit.getParent(0);
                // The formatter writes to a discarding stream because only the scanned entries are
                // needed.
                DiffFormatter df = new DiffFormatter(DisabledOutputStream.INSTANCE);
                df.setRepository(repository);
                df.setDiffComparator(RawTextComparator.DEFAULT);
                // Rename detection merges a delete and an add of similar content into one RENAME
                // entry, which processCommit splits into a removal and an add.
                df.setDetectRenames(true);
                List<DiffEntry> diffs = df.scan(parent.getTree(), commit.getTree());
                df.release();
                for (DiffEntry diff : diffs) {
                    debug(" " + diff.getChangeType() + ": " + diff.getOldPath() + " -> " + diff.getNewPath() + " ");
                    changes.add(diff);
                }
            }
            return changes;
        }

        private void debug(@NotNull String message) {
            if (log.isDebugEnabled()) {
                log.debug(message);
            }
        }
    }
}
