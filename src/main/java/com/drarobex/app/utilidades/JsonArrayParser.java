/*
 * Scans a text body for the first embedded JSON array whose first element is an object, trying
 * each '[' in turn and parsing from there.
 */
package com.drarobex.app.utilidades;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Finds the list of sources that a video page carries as a JSON array in its body.
 */
public class JsonArrayParser {

    /** The first JSON array of objects in the body, or null when it has none. */
    public JSONArray parseArray(String body) {
        // Each '[' is a candidate start; after a failure the search resumes one character later,
        // so brackets nested inside a rejected value are tried too.
        for (int start = body.indexOf('['); start >= 0; start = body.indexOf('[', start + 1)) {
            try {
                // The tokenizer reads one value and leaves the rest of the body, so trailing text
                // does not stop it; an empty array or one of plain values is passed over.
                Object value = new JSONTokener(body.substring(start)).nextValue();
                if (value instanceof JSONArray && ((JSONArray) value).length() > 0
                        && ((JSONArray) value).get(0) instanceof JSONObject) {
                    return (JSONArray) value;
                }
            } catch (JSONException e) {
                // not an array here: look further on
            }
        }
        return null;
    }
}
