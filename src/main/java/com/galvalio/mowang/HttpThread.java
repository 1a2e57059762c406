/*
 * Runs HTTP requests one at a time on one background thread, fed by a lock-guarded queue.
 * sendCheckPoint and sendRequest wrap their data in an HttpMessage and hand it to sendMessage.
 * run() waits on the queue, takes the whole batch and sends each message in order. init must come
 * before start or any send, since init creates the queue, the thread and the request object. stop
 * clears the run flag and wakes the worker so that it leaves its loop.
 */
package com.galvalio.mowang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class HttpThread implements Runnable{
    private HttpWebRequest      m_Request   = null;
    private Thread              m_Thread    = null;
    private LogFile             m_Log       = null;
    private List<HttpMessage>   m_Msgs      = null;
    private boolean             m_Run       = false;
    /**
     * This is the only message type run() handles; a message with any other what value is skipped.
     */
    protected static final int  HTTP_REQUEST= 0x0001;
    
    public boolean init(LogFile Log)
    {
        m_Request = new HttpWebRequest();
        m_Thread  = new Thread(this);
        m_Log     = Log;
        m_Msgs    = new ArrayList<HttpMessage>();
        return true;
    }
    @Override
    public void run() {
        while(m_Run)
        {
            List<HttpMessage> tmplist = null;
            synchronized(m_Msgs)
            {
                if (m_Msgs.size() == 0)
                {
                    try
                    {
                        // The wait is skipped when stop has already cleared the flag, so the loop
                        // can exit.
                        if (m_Run)
                            m_Msgs.wait();
                    }
                    catch (Exception eEx) {}
                    // After waking, the loop checks m_Run and the queue again, which also covers
                    // spurious wakeups.
                    continue;
                }
                // The queue is copied out and emptied under the lock, which stays the same list.
                // Requests then run outside it, so senders never block on network I/O.
                tmplist = new ArrayList<HttpMessage>(m_Msgs);
                m_Msgs.clear();
            }
            ListIterator<HttpMessage> iter = tmplist.listIterator();
            while (iter.hasNext())
            {
                HttpMessage msg =iter.next();
                switch (msg.what)
                {
                case HTTP_REQUEST:
                    sendRequest(msg);
                }
            }
        }    
    }

    private void sendRequest(HttpMessage Msg)
    {
        // A single HttpWebRequest is reused for every message. After a failure the error is
        // logged, and the callback still runs with whatever status and body that object then
        // reports.
        try
        {
            if (m_Request != null)
            {
                m_Request.request(Msg.Url, Msg.Params);
            }
        }
        catch (Exception e) {
            m_Log.error(e.getMessage());
        }
        if (Msg.CallBackFunc != null)
        {
            // The callback runs on this worker thread, not on the UI thread.
            Msg.CallBackFunc.onResponse(m_Request.getStatusCode(), m_Request.getBody());
        }
    }

    public void sendMessage(HttpMessage Msg)
    {
        synchronized(m_Msgs)
        {
            m_Msgs.add(Msg);
            // This wakes the worker if it is waiting on an empty queue.
            m_Msgs.notifyAll();
        }
    }
    
    public void sendCheckPoint(String url_head, String PlayerID, int CheckPoint,String DeviceId,String FuncValue)
    {
        HttpMessage msg = new HttpMessage();
        msg.what = HTTP_REQUEST;  
        // Fields are appended directly after url_head, so the head must end where a query can
        // continue, for example with ?. Checkpoint 5 and player 0 give
        // ...playerid=0&funcid=5&imei=<id>&funcvalue=<value>, and values are not URL-encoded.
        msg.Url = String.format("%splayerid=%s&funcid=%s&imei=%s&funcvalue=%s", url_head,PlayerID,CheckPoint,DeviceId,FuncValue);
        
        sendMessage(msg);
    }

    public void sendRequest(String Url, HashMap Params, HttpCallBack CallBack)
    {
        HttpMessage msg = new HttpMessage();
        msg.what = HTTP_REQUEST;
        msg.Url = Url;
        msg.Params = Params;
        msg.CallBackFunc = CallBack;
        sendMessage(msg);
    }
    
    public void stop()
    {
        m_Run = false;
        synchronized(m_Msgs)
        {
            m_Msgs.notifyAll();
        }
    }
    
    public void start()
    {
        // The flag is set before the thread starts; otherwise run() could see false and exit at
        // once.
        m_Run = true;
        m_Thread.start();
    }
}
