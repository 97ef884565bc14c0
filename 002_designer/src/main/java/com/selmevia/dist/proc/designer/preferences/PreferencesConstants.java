/*
 * Holds the preference key for the stored library directory path.
 */
package com.selmevia.dist.proc.designer.preferences;

public class PreferencesConstants {
    public static final String SelmeviaXformLibLocation = "KOUTRAXFORM_LIB_LOCATION";
}
