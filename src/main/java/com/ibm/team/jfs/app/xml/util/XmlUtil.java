package com.ibm.team.jfs.app.xml.util;

/**
 * Escaping used by XmlWriter for attribute values.
 */
public class XmlUtil {

    private static final String XML_AMP = "&"; //$NON-NLS-1$
    private static final String XML_LT = "<"; //$NON-NLS-1$
    private static final String XML_GT = ">"; //$NON-NLS-1$
    private static final String XML_QUOTE = "\""; //$NON-NLS-1$
    private static final String XML_AMP_ENTITY = "&amp;"; //$NON-NLS-1$
    private static final String XML_LT_ENTITY = "&lt;"; //$NON-NLS-1$
    private static final String XML_GT_ENTITY = "&gt;"; //$NON-NLS-1$
    private static final String XML_QUOTE_ENTITY = "&quot;"; //$NON-NLS-1$

    private XmlUtil() {
    }

    /**
     * Escapes a value for use between double quotes. '&' is replaced first so that the "&" of the
     * entities written afterwards is not escaped again.
     */
    public static String xmlSafe(String value) {
        // Example: a<"b">&c becomes a&lt;&quot;b&quot;&gt;&amp;c. Apostrophes are left as they
        // are, and a null value throws NullPointerException.
        return value.replace(XML_AMP, XML_AMP_ENTITY).replace(XML_LT, XML_LT_ENTITY).replace(XML_GT, XML_GT_ENTITY).replace(XML_QUOTE, XML_QUOTE_ENTITY);
    }
}
