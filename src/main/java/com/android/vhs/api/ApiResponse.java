/*
 * Parses a response string once and offers static readers that pull a named field out of a
 * JsonObject. Each reader returns null or 0 when the object, the name or the field is missing or
 * of the wrong kind. Gson parse and cast errors become ApiException, so callers handle a single
 * checked type.
 */
package com.android.vhs.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class ApiResponse {

    protected static final String TAG = ApiResponse.class.getSimpleName();

    protected final JsonObject rootObject;
    protected final JsonElement root;

    /**
     * Malformed JSON becomes ApiException. A valid root that is not an object, such as [1,2],
     * leaves rootObject null, and the static readers treat a null object as missing.
     */
    public ApiResponse(String json) throws ApiException {
        try {
            JsonParser jsonParser = new JsonParser();
            root = jsonParser.parse(json);
            rootObject = root instanceof JsonObject ? (JsonObject)root: null;
        } catch (JsonParseException e) {
            throw new ApiException(e);
        } catch (UnsupportedOperationException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Reads primitives only: the number 5 gives "5", while a nested object or array gives null.
     */
    public static String getString(JsonObject rootObject, String name)
            throws ApiException {
        String result = null;
        try {
            final JsonElement e = (name != null && rootObject != null) ?
                rootObject.get(name) : null;
            if (e != null && e.isJsonPrimitive()) {
                result = e.getAsString();
            }
        } catch (JsonParseException e) {
            throw new ApiException(e);
        } catch (UnsupportedOperationException e) {
            // value can't be read this way; keep the default
        } catch (ClassCastException e) {
            throw new ApiException(e);
        } catch (IllegalStateException e) {
            throw new ApiException(e);
        }
        return result;
    }

    /**
     * A missing field gives 0, and the string "42" reads as 42. A string such as "abc" raises
     * NumberFormatException, which becomes ApiException.
     */
    public static int getInt(JsonObject rootObject, String name)
            throws ApiException {
        int result = 0;
        try {
            final JsonElement e = (name != null && rootObject != null) ?
                    rootObject.get(name) : null;
            if (e != null && e.isJsonPrimitive()) {
                result = e.getAsInt();
            }
        } catch (JsonParseException e) {
            throw new ApiException(e);
        } catch (NumberFormatException e) {
            throw new ApiException(e);
        } catch (UnsupportedOperationException e) {
            // value can't be read this way; keep the default
        } catch (ClassCastException e) {
            throw new ApiException(e);
        } catch (IllegalStateException e) {
            throw new ApiException(e);
        }
        return result;
    }

    /**
     * Returns the field only when it is itself a JSON object, otherwise null. Unlike the other
     * readers, an UnsupportedOperationException here is rethrown as ApiException.
     */
    public static JsonObject getObject(JsonObject rootObject, String name)
            throws ApiException {
        JsonObject result = null;
        try {
            final JsonElement e = (name != null && rootObject != null) ?
                    rootObject.get(name) : null;
            if (e != null && e.isJsonObject()) {
                result = (JsonObject) e;
            }
        } catch (JsonParseException e) {
            throw new ApiException(e);
        } catch (UnsupportedOperationException e) {
            throw new ApiException(e);
        } catch (ClassCastException e) {
            throw new ApiException(e);
        } catch (IllegalStateException e) {
            throw new ApiException(e);
        }
        return result;
    }

    public JsonObject getRootObject() {
        return rootObject;
    }
}
