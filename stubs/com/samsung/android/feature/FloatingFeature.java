package com.samsung.android.feature;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device framework's FloatingFeature: answers the given default unless a run has
 * put a value in {@link #values}.
 */
public class FloatingFeature {
    public static final Map<String, String> values = new HashMap<String, String>();
    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public String getString(String tag, String defaultValue) {
        String value = values.get(tag);
        return value != null ? value : defaultValue;
    }
}
