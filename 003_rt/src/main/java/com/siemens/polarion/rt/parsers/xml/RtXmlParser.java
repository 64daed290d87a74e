/*
 * Adapts the SAX comment processor to the RtParser interface. Each parse call builds a fresh
 * processor, registers a listener that reports parse problems to the context, and returns the
 * linked elements found.
 */
package com.siemens.polarion.rt.parsers.xml;

import com.siemens.polarion.rt.parsers.api.RtParser;
import com.siemens.polarion.rt.parsers.api.RtParsingContext;
import com.siemens.polarion.rt.parsers.api.exceptions.RtParsingException;
import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.model.RtLineNumberPosition;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

public class RtXmlParser implements RtParser {

  @NotNull
  public static final String NAME = "com.siemens.polarion.rt.parsers.xml";
  private boolean hasParseErrors = false;

  @Override
  @NotNull
  public List<RtElement> parse(@NotNull RtParsingContext context) throws RtParsingException {
    try {
      RtSaxCommentsProcessor comments = new RtSaxCommentsProcessor(context);
      RtParserErrorListener errListener = new RtParserErrorListener(context);
      // With a listener registered, processComments logs parse and IO failures instead of throwing
      // them, so elements read before a failure are still returned. Mostly failures while building
      // the processor reach the catch below.
      comments.addErrorListener(errListener);
      comments.processComments();
      return comments.getElements();
    } catch (IOException | SAXException | ParserConfigurationException e) {
      throw new RtParsingException(e);
    }
  }

  public boolean hasParseErrors() {
    return hasParseErrors;
  }

  public class RtParserErrorListener implements RtSaxErrorHandler {

    @NotNull
    private RtParsingContext ctx;

    public RtParserErrorListener(@NotNull RtParsingContext ctx) {
      this.ctx = ctx;
    }

    @Override
    public void log(int lineNumber, @NotNull String warnMessage) {
      // The flag is set on the enclosing parser and never cleared, so it stays true for all later
      // calls on this instance.
      RtXmlParser.this.hasParseErrors = true;
      ctx.logParseError(new RtLineNumberPosition(lineNumber), warnMessage, RtXmlParser.class);
    }
  }
}
