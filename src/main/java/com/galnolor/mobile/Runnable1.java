/*
 * Callback that takes one argument of type T and returns nothing.
 */
package com.galnolor.mobile;

public interface Runnable1<T> {
    void run(T t);
}
