/*
 * Tracks the open elements during a SAX parse so that each comment gets a simple index-based path
 * and a line number, and forwards both with the comment text to an RtXmlCommentHandler.
 * startDocument puts a sentinel entry on a stack, each startElement counts the name under its
 * parent and pushes a new entry, and endElement pops it. setDocumentLocator must run before
 * startDocument, because stack entries read their line from the locator.
 */
package com.siemens.polarion.rt.parsers.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class RtSaxHandler extends DefaultHandler implements LexicalHandler {

  private Locator locator;
  private Stack<XmlElement> tags;
  @NotNull
  private final RtXmlCommentHandler commentHandler;

  public RtSaxHandler(@NotNull RtXmlCommentHandler commentHandler) {
    this.commentHandler = commentHandler;
  }

  /**
   * Traverses the current tags stack to get current path
   *
   * @return simple xpath of the current tags stack
   */
  @NotNull
  private String getCurrentXPath() {
    StringBuilder sb = new StringBuilder();
    boolean firstElement = true;
    // Stack iterates from bottom to top, so the first entry is the sentinel from startDocument and
    // is skipped. For example, for <a><b/><b><!--x--></b></a> the stack is sentinel, a, b, and b's
    // index is 2, giving /a/b[2]. A comment outside the root element gets "/".
    for (XmlElement el : tags) {
      if (firstElement) { // omitting root tag
        firstElement = false;
        continue;
      }
      sb.append("/")
              .append(el.getName());
      if (!el.isFirst()) {
        sb.append("[")
                .append(el.getIndex())
                .append("]");
      }
    }
    return sb.length() == 0 ? "/" : sb.toString();
  }

  @Override
  public void startDocument() throws SAXException {
    tags = new Stack<>();
    tags.push(new XmlElement("/", locator.getLineNumber()));
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
    // The parent's counter is raised before the child is pushed, so the child's index equals how
    // many same-named siblings, itself included, have started so far. Later siblings cannot start
    // while it is open, so its index stays stable.
    tags.lastElement()
            .increaseIndexForChild(localName);
    tags.push(new XmlElement(localName, locator.getLineNumber(), tags.lastElement()));
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    tags.pop();
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  @Override
  public void startDTD(String name, String publicId, String systemId) throws SAXException {

  }

  @Override
  public void endDTD() throws SAXException {

  }

  @Override
  public void startEntity(String name) throws SAXException {

  }

  @Override
  public void endEntity(String name) throws SAXException {

  }

  @Override
  public void startCDATA() throws SAXException {

  }

  @Override
  public void endCDATA() throws SAXException {

  }

  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    commentHandler.processComment(new String(ch, start, length), getCurrentXPath(), getLineOfParentElement());
  }

  private int getLineOfParentElement() {
    // The top of the stack is the innermost open element, so a comment gets the line reported for
    // that element's start tag, not the comment's own line.
    return tags.peek().getLinePosition();
  }

  /**
   * Helper inner class for xpath building.
   */
  private class XmlElement {

    @NotNull
    private String name;
    @NotNull
    private Map<String, Integer> childElements;
    @NotNull
    private XmlElement parent;
    private int linePosition;

    public XmlElement(@NotNull String name, int linePosition) {
      this.name = name;
      this.childElements = new HashMap<>();
      // The sentinel is its own parent, and its index is never used because getCurrentXPath skips
      // it.
      this.parent = this;
      this.linePosition = linePosition;
    }

    public XmlElement(@NotNull String localName, int linePosition, @NotNull XmlElement parent) {
      this(localName, linePosition);
      this.parent = parent;
    }

    @NotNull
    public Boolean isFirst() {
      return getIndex() == 1 ? true : false;
    }

    @NotNull
    public Integer getIndex() {
      return parent.getChildIndex(name);
    }

    public void increaseIndexForChild(@NotNull String localName) {
      // A name seen for the first time starts at 1, so indexes are 1-based as in XPath.
      childElements.put(localName, hasChild(localName) ? (childElements.get(localName) + 1) : 1);
    }

    @NotNull
    public String getName() {
      return name;
    }

    @NotNull
    public Boolean hasChild(@NotNull String localName) {
      return childElements.containsKey(localName);
    }

    @NotNull
    private Integer getChildIndex(@NotNull String name) {
      return hasChild(name) ? childElements.get(name) : 0;
    }

    public int getLinePosition() {
      return linePosition;
    }
  }
}
