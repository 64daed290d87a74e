/*
 * Grouping key built from one linked resource. It snapshots six string fields, passing each
 * through getNotNull so none is null. Links share a block only when all six fields are equal,
 * because equals and hashCode use all of them. compareTo sorts by file name, then element, then
 * the remaining fields, and the TreeMap in RtLinksRenderer uses that order for its blocks.
 */
package com.siemens.polarion.rt.ui.form;

import com.polarion.alm.shared.api.model.fields.StringField;
import com.polarion.alm.shared.api.model.rt.LinkedResource;
import com.polarion.alm.shared.api.model.rt.LinkedResourceFields;
import com.polarion.alm.shared.util.StringUtils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Grouping key for RT links in the form extension. The element used for
 * grouping is the rendered value, falling back to the file name when the link
 * has no element.
 */
public class RtLinkBlockRenderingData implements Comparable<RtLinkBlockRenderingData> {

    @NotNull
    private final String role;
    @NotNull
    private final String element;
    @NotNull
    private final String category;
    @NotNull
    private final String repositoryId;
    @NotNull
    private final String fileName;
    @NotNull
    private final String parserId;

    /**
     * All fields are read once here, so a key never changes after construction, which a TreeMap
     * key requires.
     */
    public RtLinkBlockRenderingData(@NotNull LinkedResource link) {
        LinkedResourceFields fields = link.fields();
        this.role = notNull(fields.role());
        // A null, empty or whitespace-only element is replaced by the file name: a link with
        // element "  " and file name "Main.java" gets element "Main.java", and the block heading
        // then shows the file name.
        String linkElement = fields.element().getIfCan();
        this.element = !StringUtils.isEmptyTrimmed(linkElement) ? linkElement
                : notNull(fields.fileName());
        this.category = notNull(fields.category());
        this.repositoryId = notNull(fields.repositoryId());
        this.fileName = notNull(fields.fileName());
        this.parserId = notNull(fields.parserId());
    }

    /**
     * Reads the field through getIfCan and passes the value through StringUtils.getNotNull, which
     * keeps every stored field non-null.
     */
    @NotNull private String notNull(@NotNull StringField field) {
        return StringUtils.getNotNull(field.getIfCan());
    }

    @NotNull
    public String getRole() {
        return role;
    }

    @NotNull
    public String getElement() {
        return element;
    }

    @NotNull
    public String getCategory() {
        return category;
    }

    @NotNull
    public String getRepositoryId() {
        return repositoryId;
    }

    @NotNull
    public String getFileName() {
        return fileName;
    }

    @NotNull
    public String getParserId() {
        return parserId;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping the two consistent.
        return Objects.hash(category, repositoryId, fileName, element, parserId, role);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RtLinkBlockRenderingData other = (RtLinkBlockRenderingData) obj;
        if (!Objects.equals(category, other.category))
            return false;
        if (!Objects.equals(repositoryId, other.repositoryId))
            return false;
        if (!Objects.equals(fileName, other.fileName))
            return false;
        if (!Objects.equals(element, other.element))
            return false;
        if (!Objects.equals(parserId, other.parserId))
            return false;
        if (!Objects.equals(role, other.role))
            return false;
        return true;
    }

    /**
     * Compare by file name and element values.
     *
     */
    @Override
    public int compareTo(@Nullable RtLinkBlockRenderingData o) {
        // Any key sorts after null.
        if (o == null) {
            return 1;
        }
        // Equal keys give 0, matching equals, so computeIfAbsent in RtLinksRenderer reuses an
        // existing block instead of creating a second one.
        if (this.equals(o)) {
            return 0;
        }
        // Uses String natural order, which is case-sensitive: "Zeta.java" sorts before
        // "alpha.java" because uppercase letters have lower code units.
        int compare = this.fileName.compareTo(o.fileName);
        if (compare == 0) {
            compare = this.element.compareTo(o.element);
        }
        if (compare == 0) {
            // Unequal keys of one file and element: a consistent order, so TreeMap finds each block again.
            return java.util.Comparator.comparing(RtLinkBlockRenderingData::getRole).thenComparing(RtLinkBlockRenderingData::getCategory)
                    .thenComparing(RtLinkBlockRenderingData::getRepositoryId).thenComparing(RtLinkBlockRenderingData::getParserId).compare(this, o);
        }
        // A non-zero file name or element comparison decides the order without looking at the
        // other fields.
        return compare;
    }

}
