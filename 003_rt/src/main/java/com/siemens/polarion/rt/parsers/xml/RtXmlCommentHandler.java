package com.siemens.polarion.rt.parsers.xml;

import org.jetbrains.annotations.NotNull;

/**
 * Receives each comment found while parsing, with the path and start line of its enclosing
 * element.
 */
public interface RtXmlCommentHandler {

  /**
   * Fires when a new comment is encountered in xml file
   * @param comment comment's text
   * @param element element's xpath
   * @param elementLine element's line position
   */
  void processComment(@NotNull String comment, @NotNull String element, @NotNull Integer elementLine);
}
