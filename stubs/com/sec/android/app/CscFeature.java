package com.sec.android.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device framework's CSC features: answers "" unless a run has put a value in
 * {@link #values}.
 */
public class CscFeature {
    public static final Map<String, String> values = new HashMap<String, String>();
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public String getString(String tag) {
        String value = values.get(tag);
        return value != null ? value : "";
    }
}
