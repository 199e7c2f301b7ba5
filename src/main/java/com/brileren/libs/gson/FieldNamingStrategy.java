/*
 * Translates a reflected field into the string name it is given.
 */
package com.brileren.libs.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    String translateName(Field f);
}
