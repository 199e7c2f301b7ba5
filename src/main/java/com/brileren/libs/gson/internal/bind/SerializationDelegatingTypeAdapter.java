package com.brileren.libs.gson.internal.bind;

import com.brileren.libs.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
    ///Returns the type adapter which is used for serialization.
    public abstract TypeAdapter<T> getSerializationDelegate();
}
