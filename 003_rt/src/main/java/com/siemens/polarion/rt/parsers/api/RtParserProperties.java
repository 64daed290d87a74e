package com.siemens.polarion.rt.parsers.api;

/**
 * The properties configured for a parser; nothing reads them through this type yet.
 */
public interface RtParserProperties {
}
