/*
 * Runs one blocking HTTP exchange per call to request and keeps its outcome in two fields that the
 * getters report. request clears both fields first. When Params is given it builds a URL-encoded
 * form body with GetFieldParam, then reads the whole response as UTF-8 and disconnects in finally.
 * Each call overwrites both fields, so callers read getStatusCode and getBody after request
 * returns and before the next call. No method is synchronized, so concurrent calls on one instance
 * would mix their results.
 */
package com.galvalio.mowang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Blocking HTTP client for HttpThread. request does a GET when Params is null and a form POST
 * otherwise, and keeps the status and body of the last response (the error body from 400 on).
 * An unreachable server throws, leaving status 0 and an empty body.
 */
public class HttpWebRequest {
    private int     m_StatusCode    = 0;
    private String  m_Body          = "";

    /**
     * One URL-encoded form field, for example ("DISPLAY MERTIC", "1x2") gives "DISPLAY+MERTIC=1x2&".
     */
    public static String GetFieldParam(String Name, String Value)
    {
        try {
            return URLEncoder.encode(Name, "UTF-8") + "=" + URLEncoder.encode(Value, "UTF-8") + "&";
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch is not expected to run; if it did, the
            // field would drop out of the form.
            return "";
        }
    }

    public void request(String Url, HashMap Params) throws IOException
    {
        // Reset before anything that can throw, so a failed connect or getResponseCode leaves 0
        // and an empty body rather than the previous response's values.
        m_StatusCode = 0;
        m_Body = "";
        HttpURLConnection conn = (HttpURLConnection) new URL(Url).openConnection();
        try {
            if (Params != null) {
                StringBuffer sb = new StringBuffer();
                // Each entry becomes name=value& with the trailing ampersand kept, in HashMap
                // iteration order; String.valueOf turns a null key or value into the text null.
                Iterator iter = Params.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    sb.append(GetFieldParam(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
                }
                // Method and output must be set before getOutputStream opens the connection;
                // without Params the default GET is used and no body is sent.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(sb.toString().getBytes("UTF-8"));
                out.close();
            }
            m_StatusCode = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so from 400 the
            // error stream is read; it may be null, which leaves the body empty.
            InputStream in = (m_StatusCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int readcount;
                while ((readcount = in.read(buffer)) > 0) {
                    body.write(buffer, 0, readcount);
                }
                in.close();
                m_Body = body.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    public int getStatusCode()
    {
        return m_StatusCode;
    }

    public String getBody()
    {
        return m_Body;
    }
}
