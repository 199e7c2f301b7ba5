/*
 * Exposes one JsonReader operation through the static INSTANCE field, which stays null until
 * assigned.
 */
package com.brileren.libs.gson.internal;

import com.brileren.libs.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {

    public static JsonReaderInternalAccess INSTANCE;

    public abstract void promoteNameToValue(JsonReader reader) throws IOException;

}
