/*
 * Reads an XML file from the parsing context with a SAX parser and turns each comment that holds
 * links into an element record. The constructor wires an RtSaxHandler that reports every comment
 * back through processComment with its path and line. processComments runs the parse, and
 * getElements then exposes the collected list read-only. Error listeners must be added before
 * processComments: with none, failures propagate, and with any, each listener is told and the
 * elements gathered so far remain.
 */
package com.siemens.polarion.rt.parsers.xml;

import com.siemens.polarion.rt.parsers.api.RtParsingContext;
import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.model.RtLineNumberPosition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class RtSaxCommentsProcessor implements RtXmlCommentHandler {

  @NotNull
  private final XMLReader xmlReader;
  @NotNull
  private final RtParsingContext context;
  @NotNull
  private List<RtElement> elements = new ArrayList<>();
  @NotNull
  private List<RtSaxErrorHandler> errorHandlers = new ArrayList<>();

  /**
   * The handler keeps this processor as its callback target, so elements from repeated calls to
   * processComments accumulate in the same list.
   */
  public RtSaxCommentsProcessor(@NotNull RtParsingContext context) throws ParserConfigurationException, SAXException {
    this.context = context;
    this.xmlReader = getXmlReader();
  }

  public void processComments() throws IOException, SAXException {
    try (InputStream fileInputStream = context.getFile().getContent()) {
      xmlReader.parse(new InputSource(fileInputStream));
    } catch (SAXParseException e) {
      if (errorHandlers.isEmpty()) {
        throw e;
      } else {
        errorHandlers.stream().forEach(errHandler -> errHandler.log(e.getLineNumber(), e.getMessage()));
      }
    } catch (IOException | SAXException e) {
      if (errorHandlers.isEmpty()) {
        throw e;
      } else {
        errorHandlers.stream().forEach(errHandler -> errHandler.log(1, e.getMessage()));
      }
    }
  }

  @NotNull
  public List<RtElement> getElements() {
    return Collections.unmodifiableList(elements);
  }

  @NotNull
  private XMLReader getXmlReader() throws ParserConfigurationException, SAXException {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Namespace awareness makes the parser fill localName, which the handler uses to build element
    // paths, so prefixes do not appear in those paths.
    spf.setNamespaceAware(true);
    spf.setValidating(false);
    SAXParser saxParser = spf.newSAXParser();
    RtSaxHandler handler = new RtSaxHandler(this);
    XMLReader xmlReader = saxParser.getXMLReader();
    xmlReader.setContentHandler(handler);
    addFeatures(xmlReader);
    // SAX reports comments only to a LexicalHandler, so without this property processComment would
    // never be called.
    xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);


    return xmlReader;
  }

  private void addFeatures(@NotNull XMLReader xmlReader)
                                                                                                                                    throws SAXNotRecognizedException,
                                                                                                                                    SAXNotSupportedException, ParserConfigurationException {
    // External general entities, external parameter entities and the external DTD are not loaded,
    // so the parse reads only the file content itself.
    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  }

  /**
   * Creates an Rt element from the data read from comment
   *
   * @param comment     comment to be parsed as Rt element
   * @param element     xpath of the element the comment is in
   * @param elementLine number of the element's line ordinal
   */
  @Override
  public void processComment(@NotNull String comment, @NotNull String element, @NotNull Integer elementLine) {
    RtLineNumberPosition elementPosition = new RtLineNumberPosition(elementLine);
    List<RtLink> links = context.parseLinks(comment, elementPosition);
    // Comments that yield no links add nothing, so getElements returns only elements that carry at
    // least one link.
    if (!links.isEmpty()) {
      elements.add(createElement(element, elementPosition, links));
    }
  }

  /**
   * Proceeds to creation of RtElement instance
   *
   * @param elementId       xpath with index
   */
  @NotNull
  private RtElement createElement(@NotNull String elementId,
                                  @NotNull RtLineNumberPosition elementPosition,
                                  @NotNull List<RtLink> links) {
    return context.create()
            .element()
            .position(elementPosition)
            .type(RtXmlElementType.XML_ELEMENT.name())
            .id(elementId)
            .addLinks(links)
            .build();
  }

  public void addErrorListener(@NotNull RtSaxErrorHandler errListener) {
    errorHandlers.add(errListener);
  }
}
