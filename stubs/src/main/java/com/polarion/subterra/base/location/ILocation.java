// Stand-in for the host's com.polarion.subterra.base.location.ILocation: only the members the parts call.
package com.polarion.subterra.base.location;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path in a repository: its components, whether it is absolute or relative to another location,
 * and optionally the repository's name and a revision.
 */
public interface ILocation {

    /** "/a/b.txt" for an absolute location, "a/b.txt" for a relative one; "/" for the root. */
    @NotNull
    String getLocationPath();

    int getComponentCount();

    /** Null when there are no components. */
    @Nullable
    String getLastComponent();

    /** "b" for "b.txt"; the whole component when it has no extension. Null when there are no components. */
    @Nullable
    String getLastComponentWithoutExtension();

    /** The extension with its dot, ".txt" for "b.txt"; null when the last component has none. */
    @Nullable
    String getLastComponentExtension();

    /** The location without its last component (keeping repository and revision); null when there are no components. */
    @Nullable
    ILocation getParentLocation();

    @Nullable
    String getRepositoryName();

    @Nullable
    String getRevision();

    boolean hasRevision();

    @NotNull
    ILocation removeRevision();

    /** The same location at the given revision. */
    ILocation setRevision(String revision);

    boolean isRelative();

    /** This location with the components of the relative path added at its end. */
    @NotNull
    ILocation append(@NotNull String relativePath);

    /** True when the root is this location or one of its ancestors in the same repository; revisions are ignored. */
    boolean hasRootLocation(@NotNull ILocation root);

    /** This location relative to the root, which must be its root location. */
    @NotNull
    ILocation getRelativeLocation(@NotNull ILocation root);

    /** This relative location resolved against the base: the base's repository, components and (unless this has one) revision. */
    @NotNull
    ILocation getAbsoluteLocation(@NotNull ILocation base);
}
