/*
 * A one-argument function returning a value, usable as a lambda.
 */
package com.altero.pugpigbolt.util;

public interface ICallableWith<P, R> {
    R call(P p);
}
