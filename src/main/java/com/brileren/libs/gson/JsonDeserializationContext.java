/*
 * Converts a JsonElement into a value of the requested type, or throws JsonParseException.
 */
package com.brileren.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
