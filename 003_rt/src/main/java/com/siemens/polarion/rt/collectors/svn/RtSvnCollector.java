/*
 * Finds file locations in a Subversion repository for each configured branch and supplies each
 * file's content on request. initialize opens one shared repository session from the connection
 * configuration, and dispose closes it. collectBranch runs a fresh SvnBranchCollector, which loads
 * the remembered revision. On the first run it scans every existing target path at head; later
 * runs read the commit log since the remembered revision and register added and removed locations.
 * It then hands a content reader to the branch context and stores the newest revision it
 * processed.
 */
package com.siemens.polarion.rt.collectors.svn;

import com.polarion.core.util.ObjectUtils;
import com.polarion.core.util.StringUtils;
import com.polarion.platform.repository.driver.svn.ISvnRtRepositoryConfiguration;
import com.polarion.platform.service.repository.RepositoryException;
import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.benchmarks.RtBenchmark;
import com.siemens.polarion.rt.benchmarks.RtBenchmarkTime;
import com.siemens.polarion.rt.collectors.RtAbstractCollector;
import com.siemens.polarion.rt.collectors.RtBranchCollectContext;
import com.siemens.polarion.rt.collectors.api.RtBranchConfiguration;
import com.siemens.polarion.rt.collectors.api.RtCollectionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class RtSvnCollector extends RtAbstractCollector {

    private static final Logger log = Logger.getLogger(RtSvnCollector.class);
    private static final String SVN_BASELINE_COLLECTION_PREFIX = "/!svn/bc/"; //for cases when WebDAV protocol is used and revision is specified we use this optimization

    private ISvnRtRepositoryConfiguration connectionConfig;
    private SVNRepository repository;

    @Override
    protected boolean initialize() {
        // The connection configuration must be an ISvnRtRepositoryConfiguration, or the cast
        // throws ClassCastException.
        connectionConfig = (ISvnRtRepositoryConfiguration) context.getConfiguration().connectionConfiguration();
        repository = createRepository(connectionConfig.getRootURL());
        return true;
    }

    @NotNull
    private SVNRepository createRepository(@NotNull final String rootUrl) {
        final SVNRepository repository;
        try {
            repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(rootUrl));
            final String userName = StringUtils.getNullIfEmptyTrimmed(connectionConfig.getUserName());
            if (userName != null) {
                final String pass = StringUtils.getEmptyIfNull(connectionConfig.getUserPassword());
                final ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(userName, pass.toCharArray());
                repository.setAuthenticationManager(authManager);
            }
        } catch (SVNException e) {
            throw new RepositoryException("Failed to create repository with location " + rootUrl, e);
        }
        return repository;
    }

    @Override
    public void collect(@NotNull final RtCollectionContext context) {
        super.collect(context);

        // The time is created just before logging, so this entry marks the moment after
        // super.collect returns rather than timing it.
        RtBenchmarkTime bmTime = RtBenchmark.createTime();
        RtBenchmark.log(RtBenchmark.Actions.COLLECTING, RtBenchmark.What.CLEANUP, context.getConfiguration().categoryName(), bmTime);
    }

    @Override
    protected void collectBranch(@NotNull final RtBranchCollectContext branchCollectContext) {
        new SvnBranchCollector(branchCollectContext).collect();
    }

    @Override
    protected void dispose() {
        if (repository != null) {
            repository.closeSession();
        }
    }

    /**
     * Holds the state for one branch pass: the revision reached so far, the target paths that
     * exist at head, and the log entries waiting to be applied.
     */
    private class SvnBranchCollector {

        /**
         * A remembered revision of 1, or no remembered state at all, is read as "nothing collected
         * yet".
         */
        private static final int initialRevisionNumber = 1;
        /**
         * SVNKit reads -1 as the head revision, both for info and as the end revision of log.
         */
        private static final int lastRevisionNumber = -1;

        @NotNull
        private final RtBranchCollectContext branchCollectContext;
        @NotNull
        private final RtBranchConfiguration branch;

        private long lastProcessedRevision;
        @NotNull
        private final Set<ILocation> targetPaths;
        @NotNull
        private final List<RtSvnEntry> entriesToProcess;

        public SvnBranchCollector(@NotNull final RtBranchCollectContext branchCollectContext) {
            lastProcessedRevision = initialRevisionNumber;
            entriesToProcess = new ArrayList<>();

            this.branchCollectContext = branchCollectContext;
            branch = branchCollectContext.getBranch();
            // This runs in the constructor and needs the shared repository session. Locations
            // missing at head are dropped, so later scans and log queries see only existing paths;
            // if none exist, nothing is collected.
            targetPaths = filterTargetPaths(branch.locations());
        }

        /**
         * Order matters: the revision is loaded before choosing a full scan or an incremental log
         * read. The context collects content only after locations are registered. The revision is
         * saved last, so a failure earlier leaves the old value stored.
         */
        public void collect() {
            RtBenchmarkTime bmTime = RtBenchmark.createTime();
            loadLastProcessedRevision();
            bmTime = RtBenchmark.log(RtBenchmark.Actions.COLLECTING_BRANCH_SVN, RtBenchmark.What.LAST_REVISION_LOADED, branch.id(), bmTime);
            if (isFirstCollection()) {
                processHeadRevision();
                bmTime = RtBenchmark.log(RtBenchmark.Actions.COLLECTING_BRANCH_SVN, RtBenchmark.What.HEAD_REVISION_PROCESSED, branch.id(), bmTime);
            } else {
                processChanges();
                bmTime = RtBenchmark.log(RtBenchmark.Actions.COLLECTING_BRANCH_SVN, RtBenchmark.What.LAST_REVISION_PROCESSED, branch.id(), bmTime);
            }
            collectChanges();
            bmTime = RtBenchmark.log(RtBenchmark.Actions.COLLECTING_BRANCH_SVN, RtBenchmark.What.CHANGED_COLLECTED, branch.id(), bmTime);
            saveLastProcessedRevision();
            RtBenchmark.log(RtBenchmark.Actions.COLLECTING_BRANCH_SVN, RtBenchmark.What.LAST_REVISION_SAVED, branch.id(), bmTime);
        }

        @NotNull
        private Set<ILocation> filterTargetPaths(@NotNull final Set<ILocation> paths) {
            return paths.stream()
                    .filter(path -> exists(path, lastRevisionNumber))
                    .collect(Collectors.toSet());
        }

        private void loadLastProcessedRevision() {
            final String revisionStr = branchCollectContext.getRememberedState();
            if (revisionStr != null) {
                try {
                    //noinspection UnnecessaryBoxing
                    lastProcessedRevision = new Long(revisionStr);
                } catch (final NumberFormatException e) {
                    log.warn("Last processed revision entry for repository provider " +
                            context.getConfiguration().id() + " is corrupted in database. Using default last revision.");
                }
            } else {
                lastProcessedRevision = initialRevisionNumber;
            }
        }

        private void saveLastProcessedRevision() {
            // Nothing is written while the value is still 1. For example, a repository whose head
            // is revision 1 is scanned in full on every run.
            if (lastProcessedRevision != initialRevisionNumber) {
                branchCollectContext.setRememberedState(String.valueOf(lastProcessedRevision));
            }
        }

        private boolean isFirstCollection() {
            // A remembered value of 0 or below also counts as a first run, including -1 left
            // behind by a failed head lookup.
            if (lastProcessedRevision <= initialRevisionNumber) {
                return true;
            } else {
                return false;
            }
        }

        private void processHeadRevision() {
            // Fetched once, so every location is scanned at the revision that is remembered.
            final String headRevision = getHeadRevision();
            // If targetPaths is empty, lastProcessedRevision stays 1 and saveLastProcessedRevision
            // stores nothing.
            targetPaths.forEach(location -> processHeadRevision(location, headRevision));
        }

        private void processHeadRevision(@NotNull final ILocation location, @NotNull final String headRevision) {
            processFilesFromReport(location.setRevision(headRevision));
            //noinspection UnnecessaryBoxing
            lastProcessedRevision = new Long(headRevision);
            log.info("Finished processing of head revision " + headRevision + " for " + location);
        }

        @NotNull
        private String getHeadRevision() {
            // If the lookup fails, "-1" is returned. The scan then runs at head, and -1 is stored,
            // which forces another full scan on the next run.
            long headRev = -1;
            try {
                headRev = repository.getLatestRevision();
            } catch (SVNException e) {
                log.error("Error while getting the latest revision of repository.", e);
            }
            return String.valueOf(headRev);
        }

        private void processChanges() {
            try {
                final Set<String> targetPathStrings = targetPaths.stream()
                        .map(ILocation::getLocationPath)
                        .collect(Collectors.toSet());
                // The start revision is inclusive and the end of -1 means head. Changed paths are
                // requested, and copy history is not followed. Each entry is passed to
                // processLogEntry as it is read.
                repository.log(targetPathStrings.toArray(new String[targetPaths.size()]), lastProcessedRevision, lastRevisionNumber, true, true, this::processLogEntry);

                // the collected entries are processed only after the whole commit log has been read
                entriesToProcess.stream().forEach(this::processRtEntry);
            } catch (SVNException e) {
                // Exceptions thrown by processRtEntry while applying the entries are not caught
                // here.
                throw new RepositoryException("Failed to process commit log", e);
            }
        }

        private void processLogEntry(@NotNull final SVNLogEntry logEntry) {
            // Because the log start is inclusive, the remembered revision comes back again. For
            // example, with 120 stored, entry 120 is skipped and 121 onward are kept.
            if (logEntry.getRevision() <= lastProcessedRevision) {
                // revision already processed
                return;
            }
            for (final Map.Entry<String, SVNLogEntryPath> pathEntry : logEntry.getChangedPaths().entrySet()) {
                final String entryPath = pathEntry.getKey();
                // Each changed path gets that commit's revision, which satisfies the RtSvnEntry
                // rule that a location carries a revision.
                final ILocation path = branchCollectContext.createAbsoluteLocation(entryPath, String.valueOf(logEntry.getRevision()));
                // A commit can touch paths outside the requested ones, so each path is checked
                // against the target locations.
                if (!isInTargetPaths(path)) {
                    continue;
                }
                entriesToProcess.add(new RtSvnEntry(path, pathEntry.getValue()));
            }
            // This advances even when no path in the commit matched. Log entries arrive in
            // ascending order, so the last one sets the value that gets saved.
            lastProcessedRevision = logEntry.getRevision();
        }

        /**
         * Any file change other than a deletion, such as an addition, modification or replacement,
         * is registered as added. A folder that was added has its whole tree scanned at that
         * revision, and scan errors are only logged. A deleted folder is registered as removed. A
         * modified or replaced folder triggers neither.
         */
        private void processRtEntry(@NotNull final RtSvnEntry entry) {
            final ILocation location = entry.getLocation();
            if (entry.isFile()) {
                if (!entry.isDeleted()) {
                    branchCollectContext.registerAddedFileLocation(location);
                } else {
                    branchCollectContext.registerRemovedLocation(location);
                }
            } else {
                if (entry.isAdded()) {
                    try {
                        processFilesFromReport(location);
                    } catch (final Exception e) {
                        log.error("Unable to finish collecting process for folder: " + location, e);
                    }
                }
                if (entry.isDeleted()) {
                    branchCollectContext.registerRemovedLocation(location);
                }
            }
        }

        private void processFilesFromReport(@NotNull final ILocation folderLocation) {
            //TODO: scan only folders which been changed during commit
            final Set<ILocation> files = getChildLocations(folderLocation);
            files.forEach(fileLocation -> branchCollectContext.registerAddedFileLocation(fileLocation));
        }

        @NotNull
        private Set<ILocation> getChildLocations(@NotNull ILocation folderLocation) {
            // The location must carry a numeric revision, or parseLong throws
            // NumberFormatException before any session opens.
            final long rev = Long.parseLong(folderLocation.getRevision());
            SVNRepository folderConnection = null;
            final ISVNReporterBaton reporter = getReporter(rev);
            try {
                if (exists(folderLocation, rev)) {
                    final RtSvnEntryEditor svnEntryEditor = new RtSvnEntryEditor(folderLocation.getLocationPath());
                    // The session is rooted at the folder's own URL so that the report's empty
                    // path means this folder. It is closed in the finally block on every exit
                    // path.
                    folderConnection = createRepository(connectionConfig.getRootURL() + folderLocation.getLocationPath());
                    // The reporter claims an empty working copy at rev, so the server describes
                    // the full tree below the folder to the editor, down to infinite depth.
                    folderConnection.status(rev, null, SVNDepth.INFINITY, reporter, svnEntryEditor);
                    return svnEntryEditor.getFiles()
                            .stream()
                            .map(path -> branchCollectContext.createAbsoluteLocation(path, folderLocation.getRevision()))
                            .collect(Collectors.toSet());

                } else {
                    log.info(folderLocation + " does not exist, skipping collection");
                }
            } catch (SVNException e) {
                log.error("There was an error in trying to process folder: " + folderLocation, e);
            } finally {
                if (folderConnection != null) {
                    folderConnection.closeSession();
                }
            }
            //noinspection unchecked
            return Collections.EMPTY_SET;
        }

        private boolean exists(@NotNull final ILocation location, final long revision) {
            try {
                // SVNKit returns null info when nothing exists at that path and revision. Errors
                // are also treated as not existing.
                final SVNDirEntry info = repository.info(location.getLocationPath(), revision);
                return info != null;
            } catch (final SVNException e) {
                log.error("Error checking location " + location, e);
                return false;
            }
        }

        @NotNull
        private ISVNReporterBaton getReporter(final long revision) {
            return new ISVNReporterBaton() {
                @Override
                public void report(ISVNReporter reporter) throws SVNException {
                    reporter.setPath("", null, revision, SVNDepth.INFINITY, true);
                    reporter.finishReport();
                }
            };
        }

        private boolean isInTargetPaths(@NotNull final ILocation location) {
            for (final ILocation targetLocation : targetPaths) {
                // The path matches if any target location is its root.
                if (location.hasRootLocation(targetLocation)) {
                    return true;
                }
            }
            return false;
        }

        private void collectChanges() {
            // The context calls readContent for each file it collects, so contents are read one
            // file at a time.
            branchCollectContext.collect(fileInfo -> readContent(fileInfo.getLocation()));
        }

        @NotNull
        private InputStream readContent(@NotNull final ILocation location) {
            long rev = getRevision(location);
            String path = location.getLocationPath();
            if (rev == -1) { // is used to retrieve file from the head revision of the repository
                rev = -2;
            } else if (rev > 0 && isWebDAVProtocol()) {
                path = SVN_BASELINE_COLLECTION_PREFIX + rev + (path.startsWith("/") ? "" : "/") + path;
                rev = -2;
            }

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                repository.getFile(path, rev, null, outputStream);
            } catch (final SVNException e) {
                // A read failure becomes an unchecked exception that propagates out of the
                // context's collect call.
                throw new RuntimeException(e);
            }
            // The whole file is buffered in memory, and its byte length is logged before it is
            // returned as a stream.
            final byte[] fileArray = outputStream.toByteArray();
            RtBenchmark.log(RtBenchmark.Actions.COLLECTING_FILES_SVN, RtBenchmark.What.FILE_LOADED,
                    new StringBuilder("File:").append(location.getLocationPath()).append("#size: ").append(fileArray.length).toString(), null);

            return new ByteArrayInputStream(fileArray);
        }

        private boolean isWebDAVProtocol() {
            // both http and https are treated as WebDAV
            final String protocol = getProtocol(repository);

            if ("http".equals(protocol) || "https".equals(protocol)) {
                return true;
            }
            return false;
        }

        @NotNull
        private String getProtocol(@NotNull SVNRepository svnRepository) {
            return ObjectUtils.notNull(svnRepository.getLocation().getProtocol());
        }

        private long getRevision(@NotNull final ILocation location) {
            // A location without a revision yields -1, which readContent turns into a head read.
            if (location.hasRevision()) {
                final String revision = location.getRevision();
                return Long.parseLong(revision);
            }
            return -1;
        }

    }
}
