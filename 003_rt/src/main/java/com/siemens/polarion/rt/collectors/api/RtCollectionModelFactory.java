/*
 * Creates the model objects a collector hands to RtCollectionContext.collect: file properties come
 * from a builder set with project, repository, branch and location. A file is then made from those
 * properties and a supplier of its content.
 */
package com.siemens.polarion.rt.collectors.api;

import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.collectors.api.model.RtFile;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;

import java.io.InputStream;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the collected files handed to RtCollectionContext.collect.
 */
public interface RtCollectionModelFactory {

    /**
     * The content is not read here; the supplier is kept so that each getContent call can open a
     * stream.
     */
    @NotNull
    RtFile file(@NotNull RtFileProperties fileInfo, @NotNull Supplier<InputStream> inputStreamSource);

    @NotNull
    RtFilePropertiesBuilder fileProperties();

    interface RtFilePropertiesBuilder {

        @NotNull
        RtFilePropertiesBuilder projectId(@NotNull String projectId);

        @NotNull
        RtFilePropertiesBuilder repositoryId(@NotNull String repositoryId);

        @NotNull
        RtFilePropertiesBuilder branch(@NotNull String branch);

        @NotNull
        RtFilePropertiesBuilder location(@NotNull ILocation location);

        /**
         * Declares IllegalArgumentException for properties it will not accept.
         */
        @NotNull
        RtFileProperties build() throws IllegalArgumentException;
    }
}
