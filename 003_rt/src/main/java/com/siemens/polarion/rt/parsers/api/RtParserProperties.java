package com.siemens.polarion.rt.parsers.api;

/**
 * The properties configured for a parser.
 */
public interface RtParserProperties {
}
