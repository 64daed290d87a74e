package com.siemens.polarion.rt.collectors.api;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the files of one repository, contributed to the extension point
 * com.siemens.polarion.rt.collectors for a repository provider.
 */
public interface RtCollector {

    void collect(@NotNull RtCollectionContext context);
}
