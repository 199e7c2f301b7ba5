/*
 * Custom conversion of a T into a JsonElement; the context can serialize other values.
 */
package com.brileren.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
