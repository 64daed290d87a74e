package com.siemens.polarion.rt.parsers.api;

/**
 * Builds a link.
 */
public interface RtLinkBuilder {
}
