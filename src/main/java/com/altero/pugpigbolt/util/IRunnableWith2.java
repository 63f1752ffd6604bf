/*
 * A two-argument callback with no result, usable as a lambda.
 */
package com.altero.pugpigbolt.util;

public interface IRunnableWith2<A, B> {
    void run(A a, B b);
}
