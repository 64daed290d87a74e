package com.siemens.polarion.rt.parsers.api;

/**
 * Builder of a link, as handed out by the parsing model factory's implementation; nothing calls it
 * through this type yet.
 */
public interface RtLinkBuilder {
}
