package com.bratador.networking.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The server's JSON: field names start with a capital letter and dates are written as
 * yyyy-MM-dd'T'HH:mm:ss.
 */
public class JsonHelper {
    private static final Gson mGson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create();

    public static Gson getGson() {
        return mGson;
    }

    public static String toJson(Object object) {
        return mGson.toJson(object);
    }
}
