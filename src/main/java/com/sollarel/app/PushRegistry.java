package com.sollarel.app;

import java.util.HashMap;
import java.util.Map;

/** The configured push apps, by name; push stays off while it is empty. */
public final class PushRegistry {
    public static final Object lock = new Object();
    public static final Map<String, Object> entries = new HashMap<>();

    private PushRegistry() {}
}
