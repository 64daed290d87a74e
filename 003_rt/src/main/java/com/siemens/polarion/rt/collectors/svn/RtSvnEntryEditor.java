/*
 * An SVN editor that only records file paths. addFile and openFile join the reported path to the
 * folder path and keep the result in insertion order. Every other editor call is accepted and
 * ignored. getFiles returns that same set after the run.
 */
package com.siemens.polarion.rt.collectors.svn;

import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Gathers the files that a status run reports below the folder it was made for. The run reports
 * paths relative to that folder; the gathered paths are the folder's path joined with them.
 */
public class RtSvnEntryEditor implements ISVNEditor {

    @NotNull
    private final String folderPath;
    /**
     * A LinkedHashSet keeps the order in which paths were first reported and drops a path reported
     * twice.
     */
    @NotNull
    private final Set<String> files = new LinkedHashSet<>();

    public RtSvnEntryEditor(@NotNull String folderPath) {
        // Ensures a separator, so "trunk" with "a.txt" gives "trunk/a.txt", not "trunka.txt".
        this.folderPath = folderPath.endsWith("/") ? folderPath : folderPath + "/";
    }

    @NotNull
    public Set<String> getFiles() {
        return files;
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        files.add(folderPath + path);
    }

    @Override
    public void openFile(String path, long revision) {
        files.add(folderPath + path);
    }

    @Override
    public void targetRevision(long revision) {
    }

    @Override
    public void openRoot(long revision) {
    }

    /**
     * Deleted entries are not removed from the set or recorded.
     */
    @Override
    public void deleteEntry(String path, long revision) {
    }

    @Override
    public void absentDir(String path) {
    }

    @Override
    public void absentFile(String path) {
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
    }

    @Override
    public void openDir(String path, long revision) {
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
    }

    @Override
    public void closeDir() {
    }

    @Override
    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
    }

    @Override
    public void closeFile(String path, String textChecksum) {
    }

    /**
     * No commit takes place, so there is no commit info to return.
     */
    @Override
    public SVNCommitInfo closeEdit() {
        return null;
    }

    @Override
    public void abortEdit() {
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) {
    }

    /**
     * Returning no stream means file content is not received.
     */
    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return null;
    }

    @Override
    public void textDeltaEnd(String path) {
    }
}
