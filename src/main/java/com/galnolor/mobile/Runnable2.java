/*
 * Callback that takes arguments of types T and R and returns nothing.
 */
package com.galnolor.mobile;

public interface Runnable2<T, R> {
    void run(T t, R r);
}
