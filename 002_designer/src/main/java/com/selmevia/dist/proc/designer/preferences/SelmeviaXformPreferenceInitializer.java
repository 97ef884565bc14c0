/*
 * Gives the library-location preference an empty default in the plugin's preference store. The
 * preference page's Restore Defaults reads this value back, and an empty path does not count there
 * as a valid directory.
 */
package com.selmevia.dist.proc.designer.preferences;

import com.selmevia.dist.proc.designer.SelmeviaXformPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class SelmeviaXformPreferenceInitializer extends AbstractPreferenceInitializer {

    public SelmeviaXformPreferenceInitializer() {
        super();
    }

    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = SelmeviaXformPlugin.getDefault().getPreferenceStore();
        store.setDefault(PreferencesConstants.SelmeviaXformLibLocation, "");
    }

}
