/*
 * Null-tolerant readers for backend JSON. Each returns a fallback (false, null or a given default)
 * when the object is null, the field is missing or the value has the wrong shape, so callers make
 * one check instead of one per layer.
 */
package ru.zalroren.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Small shared helpers for reading the backend's JSON response bodies. */
public final class Json {

    private Json() {}

    /**
     * A missing or non-primitive linked field counts as linked; only an explicit false-valued
     * primitive reports unlinked.
     */
    public static boolean isUnlinked(JsonObject body) {
        return body != null && body.has("linked")
                && body.get("linked").isJsonPrimitive()
                && !body.get("linked").getAsBoolean();
    }

    public static JsonArray arrayField(JsonObject body, String field) {
        if (body != null && body.has(field) && body.get(field).isJsonArray()) {
            return body.getAsJsonArray(field);
        }
        return null;
    }

    public static String optString(JsonObject obj, String field) {
        if (obj != null && obj.has(field) && obj.get(field).isJsonPrimitive()) {
            return obj.get(field).getAsString();
        }
        return null;
    }

    public static int optInt(JsonObject obj, String field, int fallback) {
        if (obj != null && obj.has(field) && obj.get(field).isJsonPrimitive()) {
            try {
                // A non-numeric string such as "abc" throws NumberFormatException here, which
                // yields the fallback.
                return obj.get(field).getAsInt();
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }
}
