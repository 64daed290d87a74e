package com.siemens.polarion.rt.parsers.xml;

/**
 * Enumeration of types of element the Xml requirements retrieved from.
 */
public enum RtXmlElementType {
  /**
   * The name() of this constant is stored as the type of every element built from a comment.
   */
  XML_ELEMENT, // referrers to XML elements comments
  UNKNOWN
}
