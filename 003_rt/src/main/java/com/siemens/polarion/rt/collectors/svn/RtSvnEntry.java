/*
 * Wraps one changed path from a commit log together with its absolute location, and classifies it
 * by change-type letter and node kind. The constructor rejects locations without a revision.
 */
package com.siemens.polarion.rt.collectors.svn;

import com.polarion.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;

public class RtSvnEntry {

    @NotNull
    private final ILocation location;
    @NotNull
    private final SVNLogEntryPath details;

    public RtSvnEntry(@NotNull final ILocation location, @NotNull final SVNLogEntryPath details) {
        if (!location.hasRevision()) {
            throw new IllegalArgumentException("Location must have revision");
        }
        this.location = location;
        this.details = details;
    }

    @NotNull
    public ILocation getLocation() {
        return location;
    }

    @NotNull
    public SVNLogEntryPath getDetails() {
        return details;
    }

    public boolean isAdded() {
        // A modified ('M') or replaced ('R') path is neither added nor deleted.
        if (details.getType() == 'A') {
            return true;
        }
        return false;
    }

    public boolean isDeleted() {
        if (details.getType() == 'D') {
            return true;
        }
        return false;
    }

    public boolean isFile() {
        // Directories and unknown node kinds both count as not a file, so they follow the folder
        // branch in processRtEntry.
        if (SVNNodeKind.FILE == details.getKind()) {
            return true;
        }
        return false;
    }
}
