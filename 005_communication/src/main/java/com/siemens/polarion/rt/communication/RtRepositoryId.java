/*
 * Value object pairing a category ID with a repository ID. Equality and hash code use exactly
 * these two fields, so instances work as map keys or set members. toString renders them as
 * "RepositoryId[category/repository]".
 */
package com.siemens.polarion.rt.communication;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class RtRepositoryId {

    public String categoryId;
    public String repositoryId;

    /**
     * Leaves both fields null; equals and hashCode accept nulls through Objects.equals and
     * Objects.hash.
     */
    public RtRepositoryId() {
    }

    public RtRepositoryId(@NotNull String categoryId, @NotNull String repositoryId) {
        this.categoryId = categoryId;
        this.repositoryId = repositoryId;
    }

    @Override
    public String toString() {
        return String.format("RepositoryId[%s/%s]", categoryId, repositoryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(categoryId, repositoryId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RtRepositoryId)) {
            return false;
        }
        RtRepositoryId other = (RtRepositoryId) obj;
        if (Objects.equals(other.categoryId, categoryId) && Objects.equals(other.repositoryId, repositoryId)) {
            return true;
        }
        return false;
    }
}
