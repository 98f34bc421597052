package com.leiting.sdk.callback;

/** Stand-in for the publisher's SDK: a callback that gets one answer. */
public interface Callable<T> {

    void call(T result);
}
