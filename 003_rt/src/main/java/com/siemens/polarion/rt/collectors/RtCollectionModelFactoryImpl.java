/*
 * Creates the file model objects a collector passes to its context. A file pairs its properties
 * with a supplier of its content stream, and properties are assembled with a fluent builder. The
 * builder validates the location when it is set and requires all four values at build time.
 */
package com.siemens.polarion.rt.collectors;

import com.polarion.core.util.ObjectUtils;
import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.collectors.api.RtCollectionModelFactory;
import com.siemens.polarion.rt.collectors.api.model.RtFile;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;
import com.siemens.polarion.rt.parsers.model.RtFileImpl;
import com.siemens.polarion.rt.parsers.model.RtFilePropertiesImpl;
import com.siemens.polarion.rt.utils.RtSourceFileUtils;

import java.io.InputStream;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtCollectionModelFactoryImpl implements RtCollectionModelFactory {

    @NotNull
    @Override
    public RtFile file(@NotNull RtFileProperties fileInfo, @NotNull Supplier<InputStream> inputStreamSource) {
        // The supplier is stored with the properties; no content is read here.
        return new RtFileImpl(fileInfo, inputStreamSource);
    }

    @NotNull
    @Override
    public RtFilePropertiesBuilder fileProperties() {
        // Each call returns a new builder, so builders never share values.
        return new RtFilePropertiesBuilderImpl();
    }

    public class RtFilePropertiesBuilderImpl implements RtFilePropertiesBuilder {
        @Nullable
        private String projectId;
        @Nullable
        private String repositoryId;
        @Nullable
        private String branch;
        @Nullable
        private ILocation location;

        @NotNull
        @Override
        public RtFilePropertiesBuilder projectId(@NotNull String projectId) {
            this.projectId = projectId;
            return this;
        }

        @NotNull
        @Override
        public RtFilePropertiesBuilder repositoryId(@NotNull String repositoryId) {
            this.repositoryId = repositoryId;
            return this;
        }

        @NotNull
        @Override
        public RtFilePropertiesBuilder branch(@NotNull String branch) {
            this.branch = branch;
            return this;
        }

        @NotNull
        @Override
        public RtFilePropertiesBuilder location(@NotNull ILocation location) {
            // An unacceptable location is rejected here, when it is set, rather than at build
            // time.
            RtSourceFileUtils.checkLocation(location);
            this.location = location;
            return this;
        }

        @NotNull
        @Override
        public RtFileProperties build() throws IllegalArgumentException {
            // Each unset value is rejected by name; the location is reported as "path". For
            // example, a builder given a project, a repository and a location but no branch fails
            // on "branch". Setters may be called again, and the last value wins.
            String projectId = ObjectUtils.notNullArgument("projectId", this.projectId);
            String repositoryId = ObjectUtils.notNullArgument("repositoryId", this.repositoryId);
            String branch = ObjectUtils.notNullArgument("branch", this.branch);
            ILocation path = ObjectUtils.notNullArgument("path", location);
            return new RtFilePropertiesImpl(projectId, repositoryId, branch, path);
        }
    }
}
