/*
 * A callback taking one value, such as BitmapUtils' success flag.
 */
package com.altero.pugpigaudio.util;

public interface RunnableWith<T> {
    void run(T value);
}
