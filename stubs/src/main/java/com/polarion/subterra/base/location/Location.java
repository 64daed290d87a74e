// Stand-in for the host's com.polarion.subterra.base.location.Location: only the members the parts call.
package com.polarion.subterra.base.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable location: a path starting with "/" is absolute, any other is relative; empty components
 * ("a//b", a trailing "/") are dropped.
 */
public final class Location implements ILocation {

    @Nullable
    private final String repositoryName;
    private final boolean relative;
    @NotNull
    private final List<String> components;
    @Nullable
    private final String revision;

    private Location(@Nullable String repositoryName, boolean relative, @NotNull List<String> components,
            @Nullable String revision) {
        this.repositoryName = repositoryName;
        this.relative = relative;
        this.components = Collections.unmodifiableList(new ArrayList<>(components));
        this.revision = revision;
    }

    @NotNull
    public static ILocation getLocation(@NotNull String path) {
        return new Location(null, !path.startsWith("/"), split(path), null);
    }

    @NotNull
    public static ILocation getLocationWithRepository(@Nullable String repositoryName, @NotNull String path) {
        return new Location(repositoryName, !path.startsWith("/"), split(path), null);
    }

    @NotNull
    public static ILocation getLocationWithRepositoryAndRevision(@Nullable String repositoryName, @NotNull String path,
            @Nullable String revision) {
        return new Location(repositoryName, !path.startsWith("/"), split(path), revision);
    }

    @NotNull
    private static List<String> split(@NotNull String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    @Override
    @NotNull
    public String getLocationPath() {
        String joined = String.join("/", components);
        return relative ? joined : "/" + joined;
    }

    @Override
    public int getComponentCount() {
        return components.size();
    }

    @Override
    @Nullable
    public String getLastComponent() {
        return components.isEmpty() ? null : components.get(components.size() - 1);
    }

    /** Index of the extension's dot in the last component, or -1; a leading dot (".gitignore") starts no extension. */
    private int extensionDot() {
        String last = getLastComponent();
        return last == null ? -1 : last.lastIndexOf('.') > 0 ? last.lastIndexOf('.') : -1;
    }

    @Override
    @Nullable
    public String getLastComponentWithoutExtension() {
        String last = getLastComponent();
        int dot = extensionDot();
        return last == null || dot < 0 ? last : last.substring(0, dot);
    }

    @Override
    @Nullable
    public String getLastComponentExtension() {
        String last = getLastComponent();
        int dot = extensionDot();
        return last == null || dot < 0 ? null : last.substring(dot);
    }

    @Override
    @Nullable
    public ILocation getParentLocation() {
        if (components.isEmpty()) {
            return null;
        }
        return new Location(repositoryName, relative, components.subList(0, components.size() - 1), revision);
    }

    @Override
    @Nullable
    public String getRepositoryName() {
        return repositoryName;
    }

    @Override
    @Nullable
    public String getRevision() {
        return revision;
    }

    @Override
    public boolean hasRevision() {
        return revision != null;
    }

    @Override
    @NotNull
    public ILocation removeRevision() {
        return new Location(repositoryName, relative, components, null);
    }

    @Override
    @NotNull
    public ILocation setRevision(@Nullable String revision) {
        return new Location(repositoryName, relative, components, revision);
    }

    @Override
    public boolean isRelative() {
        return relative;
    }

    @Override
    @NotNull
    public ILocation append(@NotNull String relativePath) {
        List<String> joined = new ArrayList<>(components);
        joined.addAll(split(relativePath));
        return new Location(repositoryName, relative, joined, revision);
    }

    @Override
    public boolean hasRootLocation(@NotNull ILocation root) {
        if (root.isRelative() != relative || !Objects.equals(root.getRepositoryName(), repositoryName)) {
            return false;
        }
        List<String> rootComponents = split(root.getLocationPath());
        return rootComponents.size() <= components.size()
                && components.subList(0, rootComponents.size()).equals(rootComponents);
    }

    @Override
    @NotNull
    public ILocation getRelativeLocation(@NotNull ILocation root) {
        if (!hasRootLocation(root)) {
            throw new IllegalArgumentException(root + " is not a root location of " + this);
        }
        return new Location(null, true, components.subList(root.getComponentCount(), components.size()), revision);
    }

    @Override
    @NotNull
    public ILocation getAbsoluteLocation(@NotNull ILocation base) {
        if (!relative) {
            throw new IllegalStateException(this + " is not a relative location");
        }
        ILocation absolute = base.append(getLocationPath());
        return revision == null ? absolute
                : new Location(base.getRepositoryName(), base.isRelative(), split(absolute.getLocationPath()), revision);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }
        Location other = (Location) o;
        return relative == other.relative && Objects.equals(repositoryName, other.repositoryName)
                && components.equals(other.components) && Objects.equals(revision, other.revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repositoryName, relative, components, revision);
    }

    /** "[repository]/path@revision", leaving out the parts that are absent. */
    @Override
    public String toString() {
        return (repositoryName == null ? "" : "[" + repositoryName + "]") + getLocationPath()
                + (revision == null ? "" : "@" + revision);
    }
}
