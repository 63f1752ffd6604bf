/*
 * A one-argument callback with no result, usable as a lambda.
 */
package com.altero.pugpigbolt.util;

public interface IRunnableWith<T> {
    void run(T value);
}
