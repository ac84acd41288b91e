package net.melvelia.plugmein.other;

import android.content.Context;
import android.preference.PreferenceCategory;

/**
 * Header that PrefsFragment puts before each group of settings on its single screen.
 */
public class MyPreferenceCategory extends PreferenceCategory {

    /**
     * There is no AttributeSet constructor, so this header can only be built in code, not inflated
     * from XML.
     */
    public MyPreferenceCategory(Context context) {
        super(context);
    }
}
