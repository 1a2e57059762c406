/*
 * Called by the HTTP worker thread with a request's status code and body.
 */
package com.galvalio.mowang;

public interface HttpCallBack {
    public void onResponse(int statusCode, String body);   
}
