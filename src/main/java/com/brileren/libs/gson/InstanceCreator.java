/*
 * Supplies an instance of T for the reflected type it is passed.
 */
package com.brileren.libs.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
    T createInstance(Type type);
}
