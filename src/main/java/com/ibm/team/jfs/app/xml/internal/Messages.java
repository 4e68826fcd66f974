package com.ibm.team.jfs.app.xml.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the externalised message texts of the XML writer in messages.properties beside this
 * class.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.jfs.app.xml.internal.messages"; //$NON-NLS-1$

    /**
     * Loaded once at class initialisation. A missing key only yields "!key!", but a missing bundle
     * makes getBundle throw and leaves this class unusable.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Returns the text for key, or "!key!" when the bundle lacks it, so a missing text shows in
     * the message instead of failing the caller.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
