/*
 * A queued unit of work for HttpThread: the request URL, with optional parameters and callback.
 */
package com.galvalio.mowang;

import java.util.HashMap;

class HttpMessage {
    public int          what        = -1;
    public String       Url         = null;
    public HashMap      Params      = null;
    public HttpCallBack CallBackFunc= null;

    public HttpMessage() {}
}
