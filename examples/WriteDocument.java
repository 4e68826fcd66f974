import com.ibm.team.jfs.app.xml.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one small document with XmlWriter and prints it. Run from the project root:
 * mvn -B -q compile && java -cp target/classes examples/WriteDocument.java
 */
public class WriteDocument {

    public static void main(String[] args) throws Exception {
        XmlWriter writer = new XmlWriter();
        writer.startDocument();
        // Every startElement here is ended by a matching endElement, innermost first; ending any
        // other name throws IllegalStateException.
        writer.startElement("urn:example:shop", "order", "order"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        List<XmlWriter.Attribute> atts = new ArrayList<XmlWriter.Attribute>();
        atts.add(new XmlWriter.Attribute("id", "42")); //$NON-NLS-1$ //$NON-NLS-2$
        // The writer escapes the ampersand and the double quotes of this value, so it stays inside
        // its double-quoted attribute.
        atts.add(new XmlWriter.Attribute("customer", "Smith & \"Sons\"")); //$NON-NLS-1$ //$NON-NLS-2$
        writer.startElement("urn:example:shop", "item", "item", atts); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        writer.characters("3 < 4 & 5"); //$NON-NLS-1$
        writer.endElement("item"); //$NON-NLS-1$

        // An element ended with nothing written in it comes out in short form, as <gift/>.
        writer.startElement("gift"); //$NON-NLS-1$
        writer.endElement("gift"); //$NON-NLS-1$
        writer.comment("packed on Monday"); //$NON-NLS-1$

        writer.endElement("order"); //$NON-NLS-1$
        writer.endDocument();
        System.out.println(writer.toString());
    }
}
