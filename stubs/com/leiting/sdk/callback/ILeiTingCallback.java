package com.leiting.sdk.callback;

/** Stand-in for the publisher's SDK: the SDK answers a call with the call's name and a result text. */
public interface ILeiTingCallback {

    void onResult(String call, String result);
}
