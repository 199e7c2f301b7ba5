package com.brileren.libs.gson;

/**
 * A strategy definition to skip the serialization of some fields or classes
 */
public interface ExclusionStrategy {
    boolean shouldSkipField(FieldAttributes f);
    boolean shouldSkipClass(Class<?> clazz);
}
