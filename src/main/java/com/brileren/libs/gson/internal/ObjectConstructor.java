/*
 * Supplies a value of T from a call to construct(), which takes no arguments.
 */
package com.brileren.libs.gson.internal;

public interface ObjectConstructor<T> {
    T construct();
}
