package com.qihoo.gamecenter.sdk.common;

/**
 * Stand-in for the platform SDK's result callback: the SDK's screen hands its result, a JSON
 * string, to onFinished.
 */
public interface IDispatcherCallback {
    void onFinished(String data);
}
