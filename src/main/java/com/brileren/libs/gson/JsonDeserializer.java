/*
 * Custom conversion from a JsonElement to T; the context can deserialize other elements.
 */
package com.brileren.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
