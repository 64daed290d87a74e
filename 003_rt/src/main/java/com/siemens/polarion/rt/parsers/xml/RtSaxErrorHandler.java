package com.siemens.polarion.rt.parsers.xml;

import org.jetbrains.annotations.NotNull;

/**
 * Receives parse problems from RtSaxCommentsProcessor in place of thrown exceptions.
 */
public interface RtSaxErrorHandler {

  /**
   * Reports a parsing problem found at the given line.
   */
  void log(int lineNumber, @NotNull String warnMessage);
}
