// Stand-in for the host's fields of a linked resource, read by name from the RT server's link data
// (RtLinkData's properties). The element position carries its label as the field's message, and the
// object from revision is the work item in the link's objectRevision (none when it has none).
package com.polarion.alm.shared.api.model.rt;

import com.polarion.alm.shared.api.model.ModelObject;
import com.polarion.alm.shared.api.model.fields.Field;
import com.polarion.alm.shared.api.model.fields.StringField;
import com.polarion.alm.shared.api.model.wi.WorkItem;
import com.polarion.alm.shared.util.StringUtils;
import com.polarion.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LinkedResourceFields {

    @NotNull
    private final WorkItem workItem;
    @NotNull
    private final IHasValues data;

    LinkedResourceFields(@NotNull WorkItem workItem, @NotNull IHasValues data) {
        this.workItem = workItem;
        this.data = data;
    }

    @NotNull public StringField element() { return string("element"); }
    @NotNull public StringField role() { return string("role"); }
    @NotNull public StringField category() { return string("category"); }
    @NotNull public StringField repositoryId() { return string("repositoryId"); }
    @NotNull public StringField branch() { return string("branch"); }
    /** The folder of the file in the repository. */
    @NotNull public StringField location() { return string("location"); }
    @NotNull public StringField fileName() { return string("fileName"); }
    @NotNull public StringField parserId() { return string("parserId"); }
    @NotNull public StringField message() { return string("message"); }
    @NotNull public StringField linkPosition() { return string("linkPosition"); }

    @NotNull
    public StringField elementPosition() {
        return new StringField(value("elementPosition"), value("elementPositionLabel"));
    }

    /** Whether the link position may go into a URL as a line number. */
    @NotNull
    public Field<Boolean> usePositionAsUrlParameter() {
        return new Field<>(Boolean.TRUE.equals(data.getValue("usePositionAsUrlParameter")));
    }

    @NotNull
    public Field<ModelObject> objectFromRevision() {
        String revision = value("objectRevision");
        return new Field<>(StringUtils.isEmptyTrimmed(revision) ? null : workItem.inRevision(revision.trim()));
    }

    @NotNull
    private StringField string(@NotNull String name) {
        return new StringField(value(name), null);
    }

    @Nullable
    private String value(@NotNull String name) {
        Object value = data.getValue(name);
        return value == null ? null : value.toString();
    }
}
