package com.belvenix.js;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * Turns Java values into JavaScript literal text and back. Maps, lists, strings, numbers,
 * booleans and null are written as JavaScript; fromJS also takes JavaScript object literals with
 * unquoted names and single-quoted strings.
 */
public class JSTranslater {

    private static final JSTranslater instance = new JSTranslater();

    /**
     * serializeNulls writes null map values instead of dropping their keys. LONG_OR_DOUBLE reads 1
     * as Long 1L and 1.5 as Double, so whole numbers do not come back as Double.
     */
    private final Gson gson = new GsonBuilder().serializeNulls()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static JSTranslater instance() {
        return instance;
    }

    public String toJS(Object value) {
        return gson.toJson(value);
    }

    public Object fromJS(String js) {
        // A null text gives null instead of a parse call.
        return js == null ? null : gson.fromJson(js, Object.class);
    }
}
