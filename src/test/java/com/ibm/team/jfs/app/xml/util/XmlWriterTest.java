/*
 * Tests XmlWriter by driving it through SAX-style event calls, DOM node insertion and raw fragment
 * insertion, then comparing the produced text with expected strings. Each test builds its own
 * writer and shares only the constants and the two helpers: text() makes the output independent of
 * the platform line separator, and parse() turns strings into namespace-aware DOM documents, both
 * as writer input and to check that output reparses with the right namespaces. The tests also pin
 * down call order: startDocument comes first, endDocument closes whatever is still open, and
 * further events after it are refused.
 */
package com.ibm.team.jfs.app.xml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.helpers.AttributesImpl;

public class XmlWriterTest {

    private static final String NL = System.getProperty("line.separator"); //$NON-NLS-1$
    /**
     * Writers built with no argument or with an OutputStream are expected to start with this
     * declaration, while writers built with true are expected to omit it.
     */
    private static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"; //$NON-NLS-1$

    // The writer ends lines with the platform's separator; the expected texts use "\n".
    private static String text(XmlWriter writer) {
        // Where the separator is already "\n" this replace does nothing, so the same expected
        // literals hold on every platform.
        return writer.toString().replace(NL, "\n"); //$NON-NLS-1$
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI would return null and prefixed names would
        // not resolve, so the checks at 225 and the prefix handling of insertNode would have
        // nothing to work with.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))); //$NON-NLS-1$
    }

    @Test
    public void buildsDocumentInMemory() throws Exception {
        XmlWriter w = new XmlWriter();
        w.startDocument();
        List<XmlWriter.Attribute> atts = new ArrayList<XmlWriter.Attribute>();
        atts.add(new XmlWriter.Attribute("id", "1")); //$NON-NLS-1$ //$NON-NLS-2$
        w.startElement(XmlWriter.NO_NAMESPACE, "root", "root", atts); //$NON-NLS-1$ //$NON-NLS-2$
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("v", "a<\"b\">&c"); //$NON-NLS-1$ //$NON-NLS-2$
        // The LinkedHashMap keeps insertion order, so the attribute order in the output is
        // predictable; the value shows escaping with '&' done first, giving
        // a&lt;&quot;b&quot;&gt;&amp;c rather than doubly escaped entities.
        w.startElement(XmlWriter.NO_NAMESPACE, "item", "item", w.attributes(map)); //$NON-NLS-1$ //$NON-NLS-2$
        w.characters("1 < 2 & 3"); //$NON-NLS-1$
        w.endElement("item"); //$NON-NLS-1$
        w.startElement("x"); //$NON-NLS-1$
        w.endElement("x"); //$NON-NLS-1$
        w.startElement("open"); //$NON-NLS-1$
        // "open" is never ended, yet the expected text shows endDocument closing it as an empty
        // <open/> and then closing root, just as the explicitly ended empty x becomes <x/>.
        w.endDocument();
        assertEquals(DECL + "<root id=\"1\">\n<item v=\"a&lt;&quot;b&quot;&gt;&amp;c\">1 &lt; 2 &amp; 3</item>\n" //$NON-NLS-1$
                + "<x/>\n<open/>\n</root>\n", text(w)); //$NON-NLS-1$
    }

    @Test
    public void streamsToOutputStreamAndWritesFragments() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter w = new XmlWriter(out);
        w.startDocument();
        w.startElement("a"); //$NON-NLS-1$
        w.characters("t"); //$NON-NLS-1$
        w.endElement("a"); //$NON-NLS-1$
        w.endDocument();
        assertEquals(DECL + "<a>t</a>\n", out.toString("UTF-8").replace(NL, "\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // When the writer streams to an OutputStream it keeps no text of its own, so toString is
        // expected to return null.
        assertNull(w.toString());

        XmlWriter f = new XmlWriter(true);
        f.startDocument();
        f.startElement("b"); //$NON-NLS-1$
        f.endDocument();
        assertEquals("<b/>\n", text(f)); //$NON-NLS-1$
    }

    @Test
    public void writesDocumentToStreamInEncoding() throws Exception {
        XmlWriter w = new XmlWriter();
        w.startDocument();
        w.startElement("root"); //$NON-NLS-1$
        w.startElement("a"); //$NON-NLS-1$
        w.characters("1 \u00e9"); //$NON-NLS-1$
        w.endElement("a"); //$NON-NLS-1$
        w.endElement("root"); //$NON-NLS-1$
        w.endDocument();
        ByteArrayOutputStream utf8 = new ByteArrayOutputStream();
        // write re-encodes the buffered text; the é in the content makes the comparison fail if
        // the bytes were not UTF-8.
        w.write(utf8);
        assertEquals(w.toString(), utf8.toString("UTF-8")); //$NON-NLS-1$
        ByteArrayOutputStream utf16 = new ByteArrayOutputStream();
        w.write(utf16, "UTF-16", true); //$NON-NLS-1$
        assertEquals(w.toString(), utf16.toString("UTF-16")); //$NON-NLS-1$
    }

    @Test
    public void declaresNamespacesOnceAndEndsPrefixes() throws Exception {
        // SAX order: a mapping comes before the startElement of the element that declares it and
        // ends after its endElement.
        XmlWriter w = new XmlWriter(true);
        w.startDocument();
        w.startPrefixMapping("", "urn:d"); //$NON-NLS-1$ //$NON-NLS-2$
        w.startElement("urn:d", "root", "root"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        w.startElement("urn:r", "item", "r:item"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        w.characters("t"); //$NON-NLS-1$
        w.startPrefixMapping("a", "urn:a"); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            // The prefix q was never mapped, so a qualified name using it is refused, while the
            // mapping for a just started at 197 is still pending for the next element.
            w.startElement("q:x"); //$NON-NLS-1$
            fail();
        } catch (IllegalArgumentException expected) {
        }
        w.startElement("urn:a", "x", "a:x"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals("a", w.getPrefixForNamespace("urn:a")); //$NON-NLS-1$ //$NON-NLS-2$
        w.endElement("urn:a", "x", "a:x"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        w.endPrefixMapping("a"); //$NON-NLS-1$
        w.endElement("urn:r", "item", "r:item"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The first r:item has ended, so its xmlns:r declaration is out of scope and the expected
        // text shows it declared again on this element.
        w.startElement("urn:r", "item", "r:item"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals("r", w.getPrefixForNamespace("urn:r")); //$NON-NLS-1$ //$NON-NLS-2$
        w.endElement("urn:r", "item", "r:item"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        w.endElement("urn:d", "root", "root"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        w.endPrefixMapping(""); //$NON-NLS-1$
        w.endDocument();
        assertEquals("<root xmlns=\"urn:d\">\n<r:item xmlns:r=\"urn:r\">t<a:x xmlns:a=\"urn:a\"/>\n</r:item>\n" //$NON-NLS-1$
                + "<r:item xmlns:r=\"urn:r\"/>\n</root>\n", text(w)); //$NON-NLS-1$
    }

    @Test
    public void declaresPrefixesPassedAsAttributesOnce() throws Exception {
        XmlWriter w = new XmlWriter();
        w.insertNode(parse("<p:r xmlns:p=\"urn:p\" p:a=\"1\"><p:c>t</p:c><q:d xmlns:q=\"urn:q\"/> <e/></p:r>")); //$NON-NLS-1$
        w.endDocument();
        String xml = w.toString();
        // Splitting on "xmlns:p=" gives one more piece than the number of occurrences, so 1 means
        // the prefix was declared once even though it appears in both the root's namespace
        // attribute and the prefix of p:a.
        assertEquals(1, xml.split("xmlns:p=").length - 1); //$NON-NLS-1$
        // Reparsing proves the child p:c, which carries no declaration of its own, still resolves
        // to urn:p through the root.
        assertEquals("urn:p", parse(xml).getElementsByTagName("p:c").item(0).getNamespaceURI()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void acceptsSaxInput() throws Exception {
        XmlWriter w = new XmlWriter(true);
        w.startDocument();
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "k", "k", "CDATA", "v&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        // A parser without namespace support reports an empty local name
        atts.addAttribute("", "", "j", "CDATA", "2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        w.startElement("", "e", "e", atts); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        char[] chars = "xxhello".toCharArray(); //$NON-NLS-1$
        // Offset 2 and length 5 select "hello" from "xxhello", so the array form must honour both
        // arguments.
        w.characters(chars, 2, 5);
        w.endElement("", "e", "e"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        w.endDocument();
        assertEquals("<e k=\"v&amp;\" j=\"2\">hello</e>\n", text(w)); //$NON-NLS-1$
    }

    @Test
    public void insertsNodesAndFragments() throws Exception {
        XmlWriter w = new XmlWriter();
        w.insertNode(parse("<root xmlns=\"urn:d\" xmlns:q=\"urn:q\" a=\"1\">t&amp;<!--c--><e/></root>")); //$NON-NLS-1$
        w.insertFragment("<!-- end -->", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        w.endDocument();
        // insertNode on a whole Document writes the declaration without startDocument, puts the
        // plain attribute before the namespace declarations, pads the comment with spaces, and the
        // fragment is appended after the document with no newline.
        assertEquals(DECL + "<root a=\"1\" xmlns=\"urn:d\" xmlns:q=\"urn:q\">t&amp;<!-- c --><e/>\n</root>\n<!-- end -->", text(w)); //$NON-NLS-1$

        // A new writer also takes a PI before the document element
        XmlWriter p = new XmlWriter(true);
        Document d = parse("<r/>"); //$NON-NLS-1$
        // On a fresh fragment writer a processing instruction is accepted before any element, and
        // the expected text shows a space added before "?>".
        p.insertNode(d.createProcessingInstruction("t", "d")); //$NON-NLS-1$ //$NON-NLS-2$
        p.insertNode(d.getDocumentElement());
        p.endDocument();
        assertEquals("<?t d ?>\n<r/>\n", text(p)); //$NON-NLS-1$
    }

    @Test
    public void writesCommentPiAndCdataAsFirstContentOfElement() throws Exception {
        XmlWriter w = new XmlWriter(true);
        w.startDocument();
        w.startElement("r"); //$NON-NLS-1$
        w.startElement("a"); //$NON-NLS-1$
        w.comment("x"); //$NON-NLS-1$
        w.endElement("a"); //$NON-NLS-1$
        w.startElement("b"); //$NON-NLS-1$
        w.processingInstruction("t", "d"); //$NON-NLS-1$ //$NON-NLS-2$
        w.characters("k"); //$NON-NLS-1$
        w.endElement("b"); //$NON-NLS-1$
        w.startElement("c"); //$NON-NLS-1$
        w.startCDATA();
        // The false argument leaves "1<2" unescaped, which is only well-formed because it sits
        // inside the CDATA section.
        w.characters("1<2", false); //$NON-NLS-1$
        w.endCDATA();
        w.endElement("c"); //$NON-NLS-1$
        w.endElement("r"); //$NON-NLS-1$
        w.endDocument();
        assertEquals("<r>\n<a>\n<!-- x --></a>\n<b>\n<?t d ?>\nk</b>\n<c>\n<![CDATA[\n1<2]]>\n</c>\n</r>\n", text(w)); //$NON-NLS-1$

        XmlWriter n = new XmlWriter();
        n.insertNode(parse("<r><c><![CDATA[<z>]]><?pi d?></c></r>")); //$NON-NLS-1$
        n.endDocument();
        assertEquals(DECL + "<r>\n<c>\n<![CDATA[\n<z>]]>\n<?pi d ?>\n</c>\n</r>\n", text(n)); //$NON-NLS-1$
        // Here contains is used rather than equality because the writer puts a line break after
        // "<![CDATA[", and that break becomes part of the parsed text content.
        assertTrue(parse(n.toString()).getElementsByTagName("c").item(0).getTextContent().contains("<z>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void refusesEventsOutOfOrderAndBadArguments() throws Exception {
        XmlWriter w = new XmlWriter();
        w.startDocument();
        w.startElement("a"); //$NON-NLS-1$
        try {
            w.endElement("b"); //$NON-NLS-1$
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Cannot end element b while element a is open", e.getMessage()); //$NON-NLS-1$
        }
        try {
            // The target "xml" is refused, since a processing instruction named that way would
            // read as a second declaration.
            w.processingInstruction("xml", "x"); //$NON-NLS-1$ //$NON-NLS-2$
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Offset 1 plus length 3 reaches past the three characters of "abc", so the range
            // check must throw before anything is written.
            w.comment("abc".toCharArray(), 1, 3); //$NON-NLS-1$
            fail();
        } catch (IllegalArgumentException expected) {
        }
        w.endDocument();
        try {
            // After endDocument the writer is in state DONE, and every event, as the message
            // shows, is refused with an IllegalStateException naming the event and the state.
            w.startElement("c"); //$NON-NLS-1$
            fail();
        } catch (IllegalStateException e) {
            assertEquals("startElement is not allowed in writer state DONE", e.getMessage()); //$NON-NLS-1$
        }
    }
}
