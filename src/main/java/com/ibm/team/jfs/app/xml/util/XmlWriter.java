package com.ibm.team.jfs.app.xml.util;

import com.ibm.team.jfs.app.xml.internal.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Streamlined XML document writer based on the SAX Parser api.
 */
public class XmlWriter implements ContentHandler, DTDHandler, LexicalHandler {

    private static final String EMPTY = ""; //$NON-NLS-1$

    private static final String XML_AMP = "&"; //$NON-NLS-1$
    private static final String XML_LT = "<"; //$NON-NLS-1$
    private static final String XML_GT = ">"; //$NON-NLS-1$
    private static final String XML_EQ = "="; //$NON-NLS-1$
    private static final String XML_NL = System.getProperty("line.separator"); //$NON-NLS-1$
    private static final String XML_SLASH = "/"; //$NON-NLS-1$
    private static final String XML_COLON = ":"; //$NON-NLS-1$
    private static final String XML_SPACE = " "; //$NON-NLS-1$
    private static final String XML_QUOTE = "\""; //$NON-NLS-1$
    private static final String XML_PI_START = "<?"; //$NON-NLS-1$
    private static final String XML_PI_END = "?>"; //$NON-NLS-1$
    private static final String XML_COMMENT_START = "<!--"; //$NON-NLS-1$
    private static final String XML_COMMENT_END = "-->"; //$NON-NLS-1$
    private static final String XML_CDATA_START = "<![CDATA["; //$NON-NLS-1$
    private static final String XML_CDATA_END = "]]>"; //$NON-NLS-1$
    private static final String XML_XML = "xml"; //$NON-NLS-1$
    private static final String XML_VERSION = " version=\"1.0\""; //$NON-NLS-1$
    private static final String XML_ENCODING = " encoding=\"UTF-8\""; //$NON-NLS-1$
    private static final String XML_XMLNS = "xmlns"; //$NON-NLS-1$
    private static final String XML_AMP_ENTITY = "&amp;"; //$NON-NLS-1$
    private static final String XML_LT_ENTITY = "&lt;"; //$NON-NLS-1$
    private static final String XML_GT_ENTITY = "&gt;"; //$NON-NLS-1$

    private static final String EX_BUFFERED_IO_ERROR = Messages.getString("SAXException.exception.io-error"); //$NON-NLS-1$
    private static final String EX_BAD_STATE = Messages.getString("IllegalState.exception.bad-state2"); //$NON-NLS-1$
    private static final String EX_DOCUMENT_ENDED = Messages.getString("IllegalState.exception.document-ended"); //$NON-NLS-1$
    private static final String EX_EXPECTING_PI = Messages.getString("IllegalState.exception.expecting-pi"); //$NON-NLS-1$
    private static final String EX_EXPECTING_ELEMENT_OR_PI = Messages.getString("IllegalState.exception.expecting-pi-2"); //$NON-NLS-1$
    private static final String EX_EXPECTING_ELEMENT = Messages.getString("IllegalState.exception.expecting-element"); //$NON-NLS-1$
    private static final String EX_EXPECTING_ATTRIBUTE = Messages.getString("IllegalState.exception.expecting-attribute"); //$NON-NLS-1$
    private static final String EX_EXPECTING_TEXT = Messages.getString("IllegalState.exception.expecting-text"); //$NON-NLS-1$
    private static final String EX_UNSUPPORTED = Messages.getString("UnsupportedOperationException.exception.feature"); //$NON-NLS-1$
    private static final String EX_UNIMPLEMENTED = Messages.getString("UnsupportedOperationException.exception.method"); //$NON-NLS-1$
    private static final String EX_INVALID_QNAME = Messages.getString("IllegalArgument.exception.qname-syntax"); //$NON-NLS-1$
    private static final String EX_COMMENT_LEN = Messages.getString("IllegalArgument.exception.comment-length"); //$NON-NLS-1$
    private static final String EX_CHARACTER_LEN = Messages.getString("IllegalArgument.exception.character-length"); //$NON-NLS-1$
    private static final String EX_ELEMENT_STACK = Messages.getString("IllegalState.exception.element-stack2"); //$NON-NLS-1$
    private static final String EX_XML_PI = Messages.getString("IllegalArgument.exception.xml-pi"); //$NON-NLS-1$

    /**
     * null is the sentinel for "no namespace" and "no attributes". The shortcut startElement and
     * endElement overloads pass these.
     */
    public static final String NO_NAMESPACE = null;
    public static final List<Attribute> NO_ATTRIBUTES = null;

    /**
     * Tracks, per open element, what it has held so far. NONE lets the start tag self-close. The
     * difference between TEXT/MIXED and ELEMENTS decides whether the writer returns to IN_ELEMENT
     * after a child ends.
     */
    private enum Content {
        NONE, // no content so far
        ELEMENTS, // meaning Element content
        TEXT, // meaning character content
        MIXED // meaning both
    }

    /**
     * The writer's position in the document. Each public event checks it and throws
     * IllegalStateException on an event that is out of order.
     */
    private enum State {
        NEW, // no document, no characters
        PI, // processing instruction
        DOC, // document, no characters
        ELEMENT, // in element, from start tag
        IN_ELEMENT, // in element, from char content
        END_ELEMENT, // end element
        IN_CDATA, // in a CDATA section
        DONE // document end, no more events
    }

    private boolean fragment = false;
    private String encoding = "UTF-8"; //$NON-NLS-1$

    private Stack<String> elementStack = new Stack<String> ();
    private Stack<Content> elementContentStack = new Stack<Content> ();
    private Stack<Map<String, String>> namespaceStack = new Stack<Map<String, String>>();
    // Mappings from startPrefixMapping, held for the element that the next startElement opens
    private Map<String, String> prefixMappings = new HashMap<String, String>();
    private State state = State.NEW; 

    private ByteBuffer documentBuffer = null;
    private State cdataPrior = State.NEW;
    private ByteBuffer cdataBuffer = null;

    /**
     * True while the last start tag has been written without its closing ">" or "/>".
     */
    private boolean closeElement = false;

    /**
     * Streams the output straight to os. toString() then returns null, because a stream-backed
     * buffer keeps no copy.
     */
    public XmlWriter(OutputStream os) {
        documentBuffer = new ByteBuffer(os);
    }

    public XmlWriter(OutputStream os, boolean fragment) {
        this.fragment = fragment;
        documentBuffer = new ByteBuffer(os);
    }

    /**
     * Builds the output in memory, with an 8192-byte initial capacity, so it can be read back with
     * toString().
     */
    public XmlWriter(boolean fragment) {
        this.fragment = fragment;
        documentBuffer = new ByteBuffer(ByteBuffer.SIZE_DEFAULT);
    }

    public XmlWriter() {
        documentBuffer = new ByteBuffer(ByteBuffer.SIZE_DEFAULT);
    }

    // Document

    public void startDocument() throws SAXException {

        // The document may start only once, optionally after processing instructions. Any later
        // call throws.
        if (state != State.NEW && state != State.PI) {
            throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "startDocument", state.name())); //$NON-NLS-1$
        }

        // Fragments get no XML declaration. The declaration always names UTF-8, which matches the
        // default value of the encoding field.
        if (!fragment) {
            try {
                documentBuffer.append(XML_PI_START + XML_XML + XML_VERSION + XML_ENCODING + XML_PI_END + XML_NL);
            } catch (IOException ie) {
                System.err.println(ie.getMessage());
            }
        }

        state = State.DOC;
    }

    /**
     * Insert an xml fragment into the output document as is, without
     * any checking.
     *
     * Note: See insertNode(...) instead.
     *
     * @param xml
     */
    public void insertFragment(byte[] xml) {
        try {
            documentBuffer.append(xml);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * The string is encoded with the given encoding, not with the writer's own encoding.
     */
    public void insertFragment(String xml, String encoding) {
        try {
            documentBuffer.append(xml, encoding);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Internal recursive Node insertion method.
     *
     * @param existing
     */
    private void insertNodeInternal(Node existing) throws DOMException, SAXException {
        // Replays a DOM subtree as writer events. Attributes are copied with URI, local name, node
        // name and value. Only element, text, CDATA, PI and comment children are visited. Other
        // child types, such as entity references, are dropped.
        switch (existing.getNodeType()) {

            case Node.ELEMENT_NODE:

                Element element = (Element) existing;

                List<Attribute> attrs =  new ArrayList<Attribute> ();

                for (int j = 0; j < element.getAttributes().getLength(); j++) {
                    Node attr = element.getAttributes().item(j);
                    Attribute a = new Attribute(
                            attr.getNamespaceURI(),
                            attr.getLocalName(),
                            attr.getNodeName(),
                            attr.getNodeValue());
                    attrs.add(a);
                }

                // A SAXException from startElement is ignored here, and the children are still
                // written.
                try {
                    startElement(element.getNamespaceURI(), element.getLocalName(), element.getNodeName(), attrs);
                } catch (SAXException e) {
                    // do nothing, state exceptions can be ignored
                }

                NodeList nl = element.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    switch (node.getNodeType()) {
                        case Node.PROCESSING_INSTRUCTION_NODE:
                        case Node.CDATA_SECTION_NODE:
                        case Node.TEXT_NODE:
                        case Node.COMMENT_NODE:
                        case Node.ELEMENT_NODE:
                            insertNodeInternal(node);
                        break;
                    } 
                }

                try {
                    endElement(element.getNamespaceURI(), element.getLocalName(), element.getNodeName());
                } catch (SAXException e) {
                    System.err.println(e.getMessage());
                }

                break;

            case Node.TEXT_NODE:
                characters(existing.getTextContent());
                break;

            case Node.CDATA_SECTION_NODE:
                // CDATA content is written as it is, unescaped, so "<" inside a CDATA node stays
                // "<" within the section.
                startCDATA();
                characters(existing.getTextContent(), false);
                endCDATA();
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                ProcessingInstruction pi = (ProcessingInstruction) existing;
                processingInstruction(pi.getTarget(), pi.getTextContent());
                break;

            case Node.COMMENT_NODE:
                comment(existing.getTextContent());
                break;
        }
    }

    /**
     * Insert an existing xml Document or Node into the Writer's underlying
     * document. Which node types are accepted depends on the current state
     * of the writer.
     * 
     * @param existing Document or Node to be inserted.
     */
    public void insertNode(Node existing) {
        // Simple finite state machine
        // Each state's inputs match the rules of SAX sub-event order,
        // with some more XML-unfriendly features removed

        switch (state) {
            case NEW:
                // Only a document or PI
                if (existing.getNodeType() != Node.DOCUMENT_NODE && existing.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE) {
                    throw new IllegalStateException(EX_EXPECTING_PI);
                }
                try {
                    startDocument();
                } catch (SAXException e) {
                    System.err.println(e.getMessage());
                }
                // In the NEW state the node is a Document or a PI. The writer then emits the
                // declaration and the document element's whole tree, or the PI.
                Node first = existing;
                if (existing.getNodeType() == Node.DOCUMENT_NODE) {
                    first = ((Document) existing).getDocumentElement();
                }
                try {
                    insertNodeInternal(first);
                } catch (DOMException e) {
                    System.err.println(e.getMessage());
                } catch (SAXException e) {
                    System.err.println(e.getMessage());
                }
                state = State.DOC;
            break;

            case PI:
                if (existing.getNodeType() != Node.DOCUMENT_NODE && existing.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE) {
                    throw new IllegalStateException(EX_EXPECTING_PI);
                }
                throw new UnsupportedOperationException(EX_UNSUPPORTED);
            case DOC:
                if (existing.getNodeType() != Node.ELEMENT_NODE) {
                    throw new IllegalStateException(EX_EXPECTING_ELEMENT);
                }
                try {
                    insertNodeInternal(existing);
                    } catch (DOMException e) {
                        System.err.println(e.getMessage());
                    } catch (SAXException e) {
                        System.err.println(e.getMessage());
                    }
                break;

            case ELEMENT:
                if (existing.getNodeType() != Node.ATTRIBUTE_NODE) {
                    throw new IllegalStateException(EX_EXPECTING_ATTRIBUTE);
                }
            // else fall through

            case IN_ELEMENT:
                if (existing.getNodeType() != Node.TEXT_NODE) {
                    throw new IllegalStateException(EX_EXPECTING_TEXT);
                }
                throw new UnsupportedOperationException(EX_UNSUPPORTED);

            case END_ELEMENT:
                if (existing.getNodeType() != Node.ELEMENT_NODE && existing.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE) {
                    throw new IllegalStateException(EX_EXPECTING_ELEMENT_OR_PI);
                }
                throw new UnsupportedOperationException(EX_UNSUPPORTED);

            case DONE:
                throw new IllegalStateException(EX_DOCUMENT_ENDED);
        }  
    }

    public void endDocument() throws SAXException {
        // Callable only outside text and CDATA. In particular, IN_ELEMENT, after character
        // content, is not accepted here.
        if (state != State.PI && state != State.DOC && state != State.ELEMENT && state != State.END_ELEMENT) {
            throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "endDocument", state.name())); //$NON-NLS-1$
        }

        //End any open elements gracefully, innermost first
        List<String> closeOut = new ArrayList<String> (elementStack.size());
        // A Stack iterates from bottom to top, that is, from the outermost element to the
        // innermost. The list is reversed so that end tags are written innermost first.
        for (Iterator<String> iter = elementStack.listIterator(); iter.hasNext();) {
            closeOut.add(iter.next());
        }
        Collections.reverse(closeOut);
        for (Iterator<String> iter = closeOut.iterator(); iter.hasNext();) {
            String element = iter.next();
            endElement(element);
        }
        state = State.DONE;
    }

    // Processing Instructions

    public void processingInstruction(String target, String data) throws SAXException {
        if (state != State.PI && state != State.DOC && state != State.ELEMENT && state != State.END_ELEMENT) {
            throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "processingInstruction", state.name())); //$NON-NLS-1$
        }
        // The target "xml" is reserved for the declaration, which only startDocument writes.
        if (target.equals(XML_XML)) {
            throw new IllegalArgumentException(EX_XML_PI);
        }
        // A PI inside an open start tag must first finish that tag with ">".
        markOpenElement();
        closeOpenElement(true);
        try {
            documentBuffer.append(XML_PI_START + target + XML_SPACE + data + XML_SPACE + XML_PI_END + XML_NL);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        // Only a PI at document level puts the writer in PI; inside an element it keeps its state.
        if (elementStack.isEmpty()) {
            state = State.PI;
        }
    }

    // Elements

    public final List<Attribute> attributes(Map<String, String> atts) {
        List<Attribute> attrs = new ArrayList<Attribute> (atts.size());
        for (Iterator<String> iter = atts.keySet().iterator(); iter.hasNext();) {
            String key = iter.next();
            attrs.add(new Attribute(key, atts.get(key)));
        }
        return attrs;
    }

    // no namespace element and attributes
    public void startElement(String qName) throws SAXException {
        startElement(NO_NAMESPACE, qName, qName, NO_ATTRIBUTES);
    }

    // namespace element, no attributes
    public void startElement(String namespaceURI, String localName) throws SAXException {
        startElement(namespaceURI, localName, localName, NO_ATTRIBUTES);
    }

    // namespace element with qualified name, no attributes
    public void startElement(String namespaceURI, String localName, String qName) throws SAXException {
        startElement(namespaceURI, localName, qName, NO_ATTRIBUTES);
    }

    // shortcut method for normal usage
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        List<Attribute> attrs =  new ArrayList<Attribute> ();
        for (int i = 0; i < atts.getLength(); i++) {
            attrs.add(new Attribute(atts.getURI(i), atts.getLocalName(i), atts.getQName(i), atts.getValue(i)));
        }
        startElement(namespaceURI, localName, qName, attrs);
    }

    /**
     * Finishes a start tag left open by startElement, if there is one. The current element's
     * content flag decides the form: NONE gives "/>", anything else gives ">". Returns true only
     * when the element was self-closed, so endElement knows not to write a separate end tag. nl is
     * false for character content, so no line break is inserted into the text.
     */
    private boolean closeOpenElement(boolean nl) throws SAXException {
        boolean closed = false;
        if (closeElement) {
            try {
                if (elementContentStack.peek() == Content.NONE) {
                    // current element is an empty element - the previous startElement call left the tag open
                    if (nl) {
                        documentBuffer.append(XML_SLASH + XML_GT + XML_NL);
                    } else {
                        documentBuffer.append(XML_SLASH + XML_GT);
                    }
                    closed = true;
                } else {
                    if (nl) {
                        documentBuffer.append(XML_GT + XML_NL);
                    } else {
                        documentBuffer.append(XML_GT);
                    }
                }
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
            // Cleared whether or not the write failed, so a start tag is never closed twice.
            closeElement = false;
        }
        return closed;
    }

    /**
     * Marks an element whose start tag is still open as holding content, so that closeOpenElement
     * finishes the tag with ">" and not "/>". A comment, PI or CDATA section calls it first.
     */
    private void markOpenElement() {
        if (closeElement) {
            elementContentStack.pop();
            elementContentStack.push(Content.ELEMENTS);
        }
    }

    /**
     * Writes a start tag but leaves it open, with closeElement set, so that the next event can
     * decide whether to finish it as "/>" (empty element) or ">" (element with content). Allowed
     * from PI, DOC, ELEMENT, IN_ELEMENT and END_ELEMENT. Throws IllegalArgumentException when the
     * qName has a prefix that no enclosing element declares, unless no namespaces are declared
     * anywhere.
     */
    public void startElement(String namespaceURI, String localName, String qName, List<Attribute> atts) throws SAXException {
        if (state != State.PI && state != State.DOC && state != State.ELEMENT && state != State.IN_ELEMENT && state != State.END_ELEMENT) {
            throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "startElement", state.name())); //$NON-NLS-1$
        }

        try {
            // The top of the content stack belongs to the parent element. It is popped and pushed
            // back as ELEMENTS, or as MIXED if the parent already holds text. For the root element
            // the stack is empty, and the EmptyStackException is swallowed.
            Content content = elementContentStack.pop();
            // Mark the parent element as non-empty
            if (content == Content.TEXT || content == Content.MIXED) {
                elementContentStack.push(Content.MIXED);
            } else {
                elementContentStack.push(Content.ELEMENTS);
            }
        } catch (EmptyStackException ee) {
            // do nothing, empty stack is ok
        }

        // The parent's start tag must be finished before the child's "<" is written. Its content
        // is no longer NONE, so it ends with ">" and not "/>".
        closeOpenElement(true);

        // A namespace map is pushed for every element, even one with no namespaces, so that the
        // pop in endElement always matches. This must come before validQName, which searches the
        // stack including this element's own map.
        updateNamespaceStack(namespaceURI, qName, atts);
        if (!validQName(qName)) {
            // Undoes the push just made, so the namespace stack stays aligned with elementStack,
            // which has not been pushed yet.
            namespaceStack.pop(); // cleanup
            throw new IllegalArgumentException(String.format(EX_INVALID_QNAME, qName));
        }
        prefixMappings.clear();
        
        try {
            documentBuffer.append(XML_LT + qName);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }

        // Write the attributes, remembering the namespace declarations among them
        Map<String, String> xmlnsWritten = new HashMap<String, String> ();
        if (atts != null) {
            for (Iterator<Attribute> iter = atts.iterator(); iter.hasNext();) {
                Attribute attribute = iter.next();
                String attrQName = attribute.getQName();

                // Namespace declarations among the attributes are recorded, keyed by the prefix
                // they declare: the text after the colon (or empty for a plain xmlns). The loop
                // below uses them so a mapping already present as an attribute is not declared
                // again.
                if (attrQName != null && attrQName.startsWith(XML_XMLNS)) {
                    int colon = attrQName.indexOf(XML_COLON);
                    String prefix = colon >= 0 ? attrQName.substring(colon + 1) : EMPTY;
                    xmlnsWritten.put(prefix, attribute.getValue());
                }

                // An attribute with a namespace URI is written by its qualified name. Without one
                // it is written by its local name, falling back to the qName when the local name
                // is null or empty, as a parser without namespace support reports it.
                if (attribute.getURI() != null && !attribute.getURI().equals(EMPTY)) {
                    try {
                        documentBuffer.append(XML_SPACE + attribute.getQName() + XML_EQ + XML_QUOTE + XmlUtil.xmlSafe(attribute.getValue()) + XML_QUOTE);
                    } catch (IOException e) {
                        System.err.println(e.getMessage());
                    }
                } else {
                    try {
                        String name = attribute.getLocalName() != null && !attribute.getLocalName().equals(EMPTY) ? attribute.getLocalName() : attribute.getQName();
                        documentBuffer.append(XML_SPACE + name + XML_EQ + XML_QUOTE + XmlUtil.xmlSafe(attribute.getValue()) + XML_QUOTE);
                    } catch (IOException e) {
                        System.err.println(e.getMessage());
                    }
                }
            }
        }
        // Write the namespace declarations of this element
        Map<String, String> namespaces = namespaceStack.peek();
        for (Iterator<String> iter = namespaces.keySet().iterator(); iter.hasNext();) {
            String prefix = iter.next();
            // making sure we don't duplicate any
            String existingMapping = getPrefixForNamespace(namespaces.get(prefix), xmlnsWritten);
            if (existingMapping == null || !existingMapping.equals(prefix)) {
                if (prefix == null || prefix.equals(EMPTY)) {
                    try {
                        documentBuffer.append(XML_SPACE + XML_XMLNS + XML_EQ + XML_QUOTE + namespaces.get(prefix) + XML_QUOTE);
                    } catch (IOException e) {
                        System.err.println(e.getMessage());
                    }
                } else {
                    try {
                        documentBuffer.append(XML_SPACE + XML_XMLNS + XML_COLON + prefix + XML_EQ + XML_QUOTE + namespaces.get(prefix) + XML_QUOTE);

                    } catch (IOException e) {
                        System.err.println(e.getMessage());
                    }
                }
            }
        }

        // push element name on stack
        elementStack.push(qName);
        // as well as its enclosed content indicator
        elementContentStack.push(Content.NONE);
        state = State.ELEMENT;
        closeElement = true;
    }

    // Update local namespace stack
    private void updateNamespaceStack(String namespaceURI, String qName, List<Attribute> atts) {
        // Examine the namespaceURIs/prefixes and attributes to see if we need to do any namespace work
        namespaceStack.push(new HashMap<String, String> ());
        Map<String, String> current = namespaceStack.peek();
        current.putAll(prefixMappings);
        // NO_NAMESPACE is null, so this reference comparison is the null check. A non-empty URI
        // maps the qName's prefix, or the empty prefix for an unprefixed name. Example: ("urn:a",
        // "p:item") maps "p" to "urn:a".
        if (namespaceURI != NO_NAMESPACE && !namespaceURI.equals(EMPTY)) {
            int colon = qName.indexOf(XML_COLON);
            String prefix = colon >= 0 ? qName.substring(0, colon) : EMPTY;
            current.put(prefix, namespaceURI);
        }
        if (atts != NO_ATTRIBUTES) {
            for (Iterator<Attribute> iter = atts.iterator(); iter.hasNext();) {
                Attribute attribute = iter.next();
                String attrQName = attribute.getQName();
                if (attrQName != null && attrQName.startsWith(XML_XMLNS)) {
                    int colon = attrQName.indexOf(XML_COLON);
                    String prefix = colon >= 0 ? attrQName.substring(colon + 1) : EMPTY;
                    current.put(prefix, attribute.getValue());
                }
            }
        }
    }

    // Checks that the prefix of the QName is mapped somewhere on the namespace stack.
    // Called after the element's own mappings have been pushed.
    private boolean validQName(String qName) {
        // total counts every mapping on the stack. If it is zero, the document uses no namespaces
        // at all, and any qName is accepted, including one like "x:item" whose prefix is never
        // declared.
        int total = 0;
        int colon = qName.indexOf(XML_COLON);
        String prefix = colon >= 0 ? qName.substring(0, colon) : EMPTY;
        // Searches from the innermost element outward. An unprefixed name needs no declaration.
        for (int i = namespaceStack.size() - 1; i >= 0; i--) {
            Map<String, String> current = namespaceStack.get(i);
            total += current.size();
            if (current.containsKey(prefix)) {
                return true;
            }
        }
        // no namespaces declared at all, or no prefix: the name is accepted
        if (total == 0 || colon < 0) {
            return true;
        }
        return false;
    }

    // Characters

    public void characters(String ch) throws SAXException {
        characters(ch, true);
    }

    // Optionally escapes the markup characters before writing the text
    public void characters(String ch, boolean escape) throws SAXException {
        if (escape) {
            // '&' is replaced first so that the "&" inside the "&lt;" and "&gt;" produced
            // afterwards is not escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c". Quotes are
            // left as they are.
            String escaped = ch.replace(XML_AMP, XML_AMP_ENTITY).replace(XML_LT, XML_LT_ENTITY).replace(XML_GT, XML_GT_ENTITY);
            characters(escaped.toCharArray(), 0, escaped.length());
        } else {
            characters(ch.toCharArray(), 0, ch.length());
        }
    }

    @SuppressWarnings("hiding")
    public void characters(char[] ch, int start, int length) throws SAXException {
        // After a child element ends (END_ELEMENT) text is still accepted while an element is open.
        if (state != State.ELEMENT && state != State.IN_ELEMENT && state != State.IN_CDATA
                && (state != State.END_ELEMENT || elementStack.isEmpty())) {
            throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "characters", state.name())); //$NON-NLS-1$
        }

        // Requires 0 <= start, 0 <= length and start + length <= ch.length, the same range
        // substring accepts below.
        if (start < 0 || length < 0 || start > ch.length || start + length > ch.length) {
            throw new IllegalArgumentException(EX_CHARACTER_LEN);
        }

        // Records that the current element now has text: ELEMENTS becomes MIXED, anything else
        // becomes TEXT. This runs before closeOpenElement, so a pending start tag ends with ">"
        // rather than "/>".
        Content existing = elementContentStack.pop();
        if (existing == Content.ELEMENTS) {
            elementContentStack.push(Content.MIXED);
        } else {
            // Otherwise the element now holds text
            elementContentStack.push(Content.TEXT);
        }

        closeOpenElement(false);

        String actual = new String(ch).substring(start, start + length);
        // Inside a CDATA section the text is collected in cdataBuffer and written as one block by
        // endCDATA. The state stays IN_CDATA so further characters keep going there.
        if (state == State.IN_CDATA) {
            try {
                cdataBuffer.append(actual);
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        } else {
            try {
                documentBuffer.append(actual);
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
            state = State.IN_ELEMENT;
        }
    }

    // Whitespace is written as ordinary character content
    public void ignorableWhitespace(String ch) throws SAXException {
        ignorableWhitespace(ch.toCharArray(), 0, ch.length());
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        characters(ch, start, length);
    }

    //End Elements

    // close element without namespace
    public void endElement(String qName) throws SAXException {
        endElement(NO_NAMESPACE, qName, qName);
    }

    // close namespace / localName
    public void endElement(String namespaceURI, String localName) throws SAXException {
        endElement(namespaceURI, localName, localName);
    }

    // close namespace / qName (localName is not used)
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        if (state != State.ELEMENT && state != State.IN_ELEMENT && state != State.END_ELEMENT) {
            throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "endElement", state.name())); //$NON-NLS-1$
        }

        String current = elementStack.peek();
        // End tags must match the innermost open element exactly, by qName. Closing "b" while "a"
        // is innermost throws IllegalStateException.
        if (!current.equals(qName)) {
            throw new IllegalStateException(MessageFormat.format(EX_ELEMENT_STACK, qName, current));
        }

        // When the element had no content, closeOpenElement has already written "/>" and no end
        // tag may follow. Example: startElement("a") then endElement("a") gives "<a/>", not
        // "<a></a>".
        if (!closeOpenElement(true)) {
            try {
                documentBuffer.append(XML_LT + XML_SLASH + qName + XML_GT + XML_NL);
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }

        elementStack.pop();
        elementContentStack.pop();
        namespaceStack.pop();

        // After the pop, the top of the content stack is the parent. If the parent already holds
        // text the writer returns to IN_ELEMENT. Otherwise it goes to END_ELEMENT, in which
        // characters() makes the parent MIXED. The root has no parent, so the empty-stack exception
        // is ignored and the state becomes END_ELEMENT.
        boolean mixed = false;
        try {
            Content content = elementContentStack.peek();
            mixed = (content == Content.MIXED || content == Content.TEXT);
        } catch (EmptyStackException ee) {}

        if (mixed) {
            state = State.IN_ELEMENT;
        } else { state = State.END_ELEMENT; }
    }

    // Namespace Reporting
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        
        // Let's see what the current standing version says
        String existingPrefix = getPrefixForNamespace(uri);
        if (existingPrefix == null || !existingPrefix.equals(prefix)) {
            // SAX reports a mapping before the startElement of the element that declares it, so
            // it is held until that element's map is pushed, and its start tag writes it. It is
            // skipped when the URI is already bound to the same prefix.
            prefixMappings.put(prefix, uri);
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        // SAX ends a mapping after the endElement of the element that declared it, whose map has
        // already left the stack with it. Only a mapping still held for the next element is
        // cleared here.
        prefixMappings.remove(prefix);
    }

    // Searches all mappings on the namespace stack
    public String getPrefixForNamespace(String namespace) {
        @SuppressWarnings("hiding")
        Iterator<Map<String, String>> iterator = namespaceStack.listIterator();
        while (iterator.hasNext()) {
            @SuppressWarnings("hiding")
            Map<String, String> map = iterator.next();
            if (map.containsValue(namespace)) {
                for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
                    String key = iter.next();
                    if (map.get(key).equals(namespace)) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up the prefix for a namespace, first among the declarations written on the current
     * element, then in every enclosing element's map. It never looks in the innermost map on the
     * namespace stack. Returns null when the namespace is not found.
     */
    public String getPrefixForNamespace(String namespace, Map<String, String> recentlyWritten) {
        if (recentlyWritten.containsValue(namespace)) {
            for (Iterator<String> iter = recentlyWritten.keySet().iterator(); iter.hasNext();) {
                String key = iter.next();
                if (recentlyWritten.get(key).equals(namespace)) {
                    return key;
                }
            }
        }
        // Here, do the generic search, don't include the current mapping
        Map<String, String> current = namespaceStack.peek();
        for (Iterator<Map<String, String>> iterator = namespaceStack.listIterator(); iterator.hasNext(); ) {
            Map<String, String> map = iterator.next();
            if (map != current && map.containsValue(namespace)) {
                for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
                    String key = iter.next();
                    if (map.get(key).equals(namespace)) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    // Unsupported Methods

    public void setDocumentLocator(Locator locator) {
        throw new UnsupportedOperationException(String.format(EX_UNIMPLEMENTED, "startDocumentLocator")); //$NON-NLS-1$
    }

    public void skippedEntity(String name) throws SAXException {
        throw new UnsupportedOperationException(String.format(EX_UNIMPLEMENTED, "skippedEntity")); //$NON-NLS-1$
    }

    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        throw new UnsupportedOperationException(String.format(EX_UNIMPLEMENTED, "notationDecl")); //$NON-NLS-1$
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        throw new UnsupportedOperationException(String.format(EX_UNIMPLEMENTED, "unparsedEntityDecl")); //$NON-NLS-1$
    }

    public void comment(String ch) throws SAXException {
        comment(ch.toCharArray(), 0, ch.length());
    }

    @SuppressWarnings("hiding")
    public void comment(char[] ch, int start, int length) throws SAXException {
        // Comments are rejected before the document starts, directly at document level (DOC),
        // inside CDATA, and after the document ends.
        if (state == State.NEW || state == State.DOC || state == State.IN_CDATA || state == State.DONE) {
             throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "comment", state.name())); //$NON-NLS-1$
        }
        
        if (start < 0 || length < 0 || start > ch.length || start + length > ch.length) {
            throw new IllegalArgumentException(EX_COMMENT_LEN);
        }
        
        // Closes any pending start tag with ">".
        markOpenElement();
        closeOpenElement(true);
        
        String actual = new String(ch);
        try {
            documentBuffer.append(XML_COMMENT_START + XML_SPACE + actual.substring(start, start + length) + XML_SPACE + XML_COMMENT_END);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    public void startCDATA() throws SAXException {
        if (state == State.NEW || state == State.DONE) {
            throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "startCDATA", state.name())); //$NON-NLS-1$
        }
        markOpenElement();
        closeOpenElement(true);
        // The state before the section is saved so endCDATA can return to it. Only one CDATA
        // section can be open at a time, since a nested start would overwrite cdataPrior and
        // cdataBuffer.
        cdataPrior = state;
        cdataBuffer = new ByteBuffer(1024);
        state = State.IN_CDATA;
    }

    public void endCDATA() throws SAXException {
        if (state != State.IN_CDATA) {
            throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "endCDATA", state.name())); //$NON-NLS-1$
        }
        try {
            // The section is written in one piece, with the collected bytes between the start and
            // end markers. The text is not escaped, because characters() inside the section writes
            // to cdataBuffer instead.
            documentBuffer.append(XML_CDATA_START + XML_NL);
            documentBuffer.append(cdataBuffer.toByteArray());
            documentBuffer.append(XML_CDATA_END + XML_NL);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        cdataBuffer = null;
        state = cdataPrior;
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        throw new UnsupportedOperationException(String.format(EX_UNIMPLEMENTED, "startDTD")); //$NON-NLS-1$
    }

    public void endDTD() throws SAXException {
        throw new UnsupportedOperationException(String.format(EX_UNIMPLEMENTED, "endDTD")); //$NON-NLS-1$
    }

    public void startEntity(String name) throws SAXException {
        // Entity boundaries are ignored
    }

    public void endEntity(String name) throws SAXException {
        // Entity boundaries are ignored
    }

    // End Unsupported Methods

    // Internal Class

    private class ByteBuffer {

        public static final int SIZE_DEFAULT = 8192;
        public static final int SIZE_CHUNKED = 0;

        private OutputStream os = null;
        private boolean buffered = true;
        private List<byte []> blist = null;

        /** Create an output byte buffer from an outputstream **/
        public ByteBuffer(OutputStream os) {
            this.os = os;
            buffered = false;
        }

        /** Create an in-memory byte buffer of the given size, or a chunked one if the size is not positive **/
        public ByteBuffer(int size) {
            if (size > 0) {
                os = new ByteArrayOutputStream(size);
            } else {
                blist = new ArrayList<byte []> (SIZE_DEFAULT);
            }
            buffered = true;
        }

        public void append(String string) throws SAXException, UnsupportedEncodingException {
            // Strings are encoded with the writer's current encoding field.
            this.append(string.getBytes(encoding));
        }

        public void append(String string, String encoding) throws SAXException, UnsupportedEncodingException {
            this.append(string.getBytes(encoding));
        }

        /** This method will direct where read input bytes will be stored **/
        public void append(byte[] bytes) throws SAXException {
            if (os != null) {
                try {
                    os.write(bytes);
                } catch (IOException e) {
                    throw new SAXException(EX_BUFFERED_IO_ERROR, e);
                }
            } else {
                blist.add(bytes);
            }
        }

        /**
         * Returns null for the pass-through mode. In list mode each chunk is decoded separately,
         * so a multi-byte character split across two appends would not decode correctly.
         */
        public String toString(String encoding) throws UnsupportedEncodingException {
            if (!buffered) {
                return null;
            }
            if (os != null && os instanceof ByteArrayOutputStream) {
                return ((ByteArrayOutputStream)os).toString(encoding);
            }
            StringBuffer buffer = new StringBuffer();
            for (Iterator<byte[]> iterator = blist.iterator(); iterator.hasNext();) {
                byte[] item = iterator.next();
                buffer.append(new String(item, encoding));
            }
            return buffer.toString();
        }

        /**
         * Only the ByteArrayOutputStream mode yields bytes. The pass-through and list modes return
         * null.
         */
        public byte[] toByteArray() {
            if (!buffered) {
                return null;
            }
            if (os != null && os instanceof ByteArrayOutputStream) {
                return ((ByteArrayOutputStream)os).toByteArray();
            }
            return null;
        }
    }

    // Utility Methods

    public void write(OutputStream os) {
        write(os, encoding, true);
    }

    public void write(OutputStream os, String encoding, boolean indent) {
        if (state == State.NEW) {
            throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "write", state.name())); //$NON-NLS-1$
        }
        // The document is written as toString() reads it back, in the given encoding. A writer
        // that streams to its own OutputStream keeps no copy, so it has nothing to write here.
        String document = toString();
        if (document != null) {
            try {
                os.write(document.getBytes(encoding));
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Throws before startDocument. Returns null when the writer streams to an OutputStream, and ""
     * when the encoding is not supported.
     */
    public final String toString() {
        if (state == State.NEW) {
           throw new IllegalStateException(MessageFormat.format(EX_BAD_STATE, "write", state.name())); //$NON-NLS-1$
        }
        try {
            return documentBuffer.toString(encoding);
        } catch (UnsupportedEncodingException e) {
            System.err.println(e.getMessage());
        }
        return XmlWriter.EMPTY;
    }

    // Inner Class

    // XmlWriter Specific Objects 

    public final static class Attribute {

        private String localName;
        private String qName;
        private String type;
        private String uri;
        private String value;

        public Attribute(String namespaceURI, String localName, String qName, String value) {
            super();
            this.uri = namespaceURI;
            this.localName = localName;
            this.qName = qName;
            this.value = value;
        }

        /**
         * Leaves qName null. When the URI is non-empty, startElement writes the attribute by its
         * qName, so set one with setQName.
         */
        public Attribute(String namespaceURI, String localName, String value) {
            super();
            this.uri = namespaceURI;
            this.localName = localName;
            this.value = value;
        }

        /**
         * A no-namespace attribute. URI and qName stay null, and it is written by its local name.
         */
        public Attribute(String localName, String value) {
            super();
            this.localName = localName;
            this.value = value;
        }
        
        public final String getLocalName() {
            return localName;
        }

        public void setLocalName(String localName) {
            this.localName = localName;
        }

        public final String getQName() {
            return qName;
        }

        public void setQName(String name) {
            this.qName = name;
        }

        public final String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public final String getURI() {
            return uri;
        }

        public void setURI(String uri) {
            this.uri = uri;
        }

        public final String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }
}
