/*
 * Sets a flag in the 'quickdial' preferences through one shared instance when the user changes
 * quick dials; it reads QuickDialDbWrapper's context, so QuickDialDbWrapper.init must have run
 * first.
 */
package com.mx.garralia.navigation;

import android.content.Context;

/**
 * Records in the app's preferences that the user changed the quick dials.
 */
public class QuickDialHelper {

    public static final String PREF_NAME = "quickdial";
    public static final String KEY_MODIFIED = "quickdial_modified";

    private static final QuickDialHelper sInstance = new QuickDialHelper();

    public static QuickDialHelper getInstance() {
        return sInstance;
    }

    public void markQuickdialModified() {
        QuickDialDbWrapper.sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_MODIFIED, true).commit();
    }
}
