/*
 * Holds an API path and the string parameters ApiClient sends with it; addParam returns the
 * request so that calls can be chained.
 */
package com.android.vhs.api;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest {

    final String path;
    final Map<String, String> params = new HashMap<String, String>();
    private final String extra;

    public ApiRequest(String path) {
        this(path, null);
    }

    /**
     * A null or empty path is rejected with IllegalArgumentException.
     */
    public ApiRequest(String path, String extra) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException();
        }
        this.path = path;
        this.extra = extra;
    }

    /**
     * Re-decodes the value's default-charset bytes as UTF-8. A null value is stored as null, and a
     * repeated key replaces the earlier value.
     */
    public ApiRequest addParam(String key, String value) {
        String newValue = value;
        if (newValue != null) {
            try {
                newValue = new String(newValue.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        params.put(key, newValue);
        return this;
    }
}
