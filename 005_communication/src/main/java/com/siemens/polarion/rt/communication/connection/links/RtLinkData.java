package com.siemens.polarion.rt.communication.connection.links;

import com.polarion.core.util.ObjectUtils;
import com.polarion.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.Nullable;

/**
 * Value object to hold the RT link data received from the RT server.
 * The fact that all getters and setters are not used but the fields are accessed directly is because this is treated
 * like a POJO by JSON parser but in the Polarion API we got the ObjectUtils.getValue(Object, String) that performs
 * a better access.
 */
public class RtLinkData implements IHasValues {
    /**
     * unique element on which the trace relation is discovered
     */
    public String element;
    /**
     * source where the reference element is found
     */
    public String location;
    /**
     * current branch where the reference element is found
     */
    public String branch;
    /**
     * revision in SCM of the source code file where the reference element is found
     */
    @Nullable
    public String objectRevision;
    /**
     * commit message when a new version of source code file is committed
     */
    @Nullable
    public String message;
    /**
     * source code file in which the reference element is found
     */
    public String fileName;
    /**
     * position (line number and/or column number) at which the reference element is found
     */
    public String elementPosition;
    /**
     * label or start tag name where the reference element is used e.g. name space for a Java class, <a:name> for an
     * XML element
     */
    @Nullable
    public String elementPositionLabel;
    /**
     * position (line number and/or column number) at which the reference element is found
     */
    public String linkPosition;
    /**
     * label or start tag name where the reference element is used e.g. name space for a Java class, <a:name> for an
     * XML element
     */
    @Nullable
    public String linkPositionLabel;
    /**
     * true if linkPosition must be used as a parameter (source code file github, bitbucket, gitlab, perforce, azure)
     */
    public Boolean usePositionAsUrlParameter;
    /**
     * unique external identifier of the repository in which the collection of trace relations was executed
     */
    public String repositoryId;
    /**
     * optional external identifier of the finer configuration at which the collection of trace relations was
     * executed
     */
    public String generatedRepositoryId;
    /**
     * single character which identifies the different category of external trace relations like code (=C), bug (=B),
     * requirement (=R), test(=T), project (=P), document (=D)
     */
    public String category;
    /**
     * role is an additional information for the category which is optionally provided
     */
    @Nullable
    public String role;
    /**
     * parserId is optionally provided additional to the category
     */
    public String parserId;
    /**
     * unique identifier wich identifies the parser that collected this external trace relation
     */
    public String generatedParserId;
    /**
     * name of the ProjectId (optional mapping can be needed) of the source repository in wich the collection is
     * executed
     */
    public String projectId;
    /**
     * name of the ProjectId (optional mapping can be needed) of the target repository in which if exists the reverse
     * trace relation
     */
    public String ownerProjectId;

    /**
     * Reads go through ObjectUtils against this object, so propertyName refers to one of the
     * public fields above. The JSON parser binds the same public fields by name, so renaming a
     * field changes both the property name callers pass here and the JSON key expected from the RT
     * server.
     */
    @Override
    public Object getValue(String propertyName) {
        return ObjectUtils.getValue(this, propertyName);
    }

    /**
     * The value is handed to ObjectUtils as given and lands in the field with that name. Every
     * field is a String except usePositionAsUrlParameter, which is a Boolean, so callers must pass
     * a matching type. Because the fields are public and mutable, a write here is seen by anyone
     * holding this instance.
     */
    @Override
    public void setValue(String propertyName, Object value) {
        ObjectUtils.setValue(this, propertyName, value);
    }

}
