package com.brileren.libs.gson;

import com.brileren.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * This interface allows a custom type adapter to deserialize a {@link Number} without
 * requiring to know which specific subclass of {@code Number} to choose.
 */
public interface ToNumberStrategy {
    Number readNumber(JsonReader in) throws IOException;
}
