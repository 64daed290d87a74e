package com.siemens.polarion.rt.parsers.api.model;

/**
 * Kinds of objects a link can point to. Stored by ordinal, so constants may only be added at the end.
 */
public enum RtObjectType {
    WORK_ITEM
}
