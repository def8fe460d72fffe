/*
 * Pairs a Gson JsonDeserializer with the Type it handles, so JsonTask can register each pair on a
 * GsonBuilder before parsing.
 */
package com.fennolio.amilib.json;

import com.google.gson.JsonDeserializer;

import java.lang.reflect.Type;

public class DeserializerWrapper {
    private JsonDeserializer<?> deserizlier;
    private Type deserializerType;

    public JsonDeserializer<?> getDeserizlier() {
        return deserizlier;
    }


    public Type getDeserializerType() {
        return deserializerType;
    }


    public DeserializerWrapper(JsonDeserializer<?> deserizlier, Type deserializerType) {
        this.deserizlier = deserizlier;
        this.deserializerType = deserializerType;
    }

}
