/*
 * Receives each file a collector hands to its collection context.
 */
package com.siemens.polarion.rt.collectors;

import com.siemens.polarion.rt.collectors.api.model.RtFile;

import org.jetbrains.annotations.NotNull;

public interface RtCollectedFileCallback {
    void fileCollected(@NotNull RtFile sourceFile);
}
