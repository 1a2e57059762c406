/*
 * Hosts the Unity player and sets up the native services that Unity calls into. initialize()
 * creates the size-capped log file and starts the single background HTTP worker. It also builds a
 * device description and a device id, loads settings from the bundled ini assets and reports
 * checkpoint 0. Every sendCheckPoint overload ends in httpThread, which stays null until
 * initialize() has run. Unity reaches Java through public string methods such as
 * sendCheckPointByU3D and onCallVoiceRecord, and replies go back through UnitySendMessage. The
 * lifecycle callbacks start and stop the notification service.
 */
package com.galvalio.mowang;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;
import java.util.HashMap;

public class BaseActivity extends UnityPlayerNativeActivity  {
    private String                m_DeviceId;
    private String                m_DeviceInfo;
    private String                m_DataPath;
    private String                m_HttpUrl;
    private HttpThread            httpThread    = null;                                      // 单线程统计线程用
    private VoiceRecord           voiceRecord   = null;
    /**
     * Protected so that subclasses can read URLs from it. It is filled from settings.ini and then
     * vendor_settings.ini into the same map, so a key present in both files ends with the vendor
     * value.
     */
    protected IniFile             m_Settings;
    private LogFile               m_LogFile;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed here, so it never reaches Unity's own handling; it always runs
        // onQuit.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onQuit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public String getDeviceId_2()
    {
        return m_DeviceId;
    }

    public void onQuit()
    {
        // Above API level 7 the user is sent to the home screen and the process ends with
        // System.exit. Older levels ask ActivityManager to restart the package instead.
        if (Build.VERSION.SDK_INT>7)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            System.exit(0);
        }
        else
        {
            ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage(getPackageName());
        }
    }
    public boolean initialize() {
        try {
            // The log file, and the paths derived from it, live under the app-private files
            // directory.
            m_DataPath = getApplicationContext().getFilesDir().getAbsolutePath();
            m_LogFile = new LogFile();
            String logpath = m_DataPath + "/device.log";
            // The log is capped at 100 * 1024 = 102400 bytes; past that, LogFile moves it aside to
            // device.log.bak. If init fails, initialize returns false.
            if (!m_LogFile.init(logpath, 100 * 1024))
                throw new Exception("init logfile[" + logpath + "] error");
            // The worker has to be running before the sendCheckPoint call at the end of this
            // method queues its first request.
            httpThread = new HttpThread();
            httpThread.init(m_LogFile);
            httpThread.start();
            voiceRecord = new VoiceRecord(this);

            DisplayMetrics dm = new DisplayMetrics();
            //获取屏幕信息
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The device info joins GetFieldParam pieces for OS release, model, product, display
            // build and screen size, written as width X height, for example 1080X1920.
            StringBuffer sb = new StringBuffer();
            sb.append(HttpWebRequest.GetFieldParam("VERSION", android.os.Build.VERSION.RELEASE));//获得当前系统版本号
            sb.append(HttpWebRequest.GetFieldParam("MODEL", android.os.Build.MODEL));//获得当前机器型号
            sb.append(HttpWebRequest.GetFieldParam("PRODUCT", android.os.Build.PRODUCT));//获得当前产品名称
            sb.append(HttpWebRequest.GetFieldParam("DISPLAY", android.os.Build.DISPLAY));//获得当前系统显示配置信息
            sb.append(HttpWebRequest.GetFieldParam("DISPLAY MERTIC", dm.widthPixels + "X" + dm.heightPixels));//获得屏幕分辨率
            m_DeviceInfo = sb.toString();
            // The id comes from TelephonyManager first, with ANDROID_ID as the fallback. If both
            // stay null, String.format later puts the text null into the imei field of checkpoint
            // URLs.
            if (m_DeviceId == null) {
                try {
                    TelephonyManager phoneMgr = (TelephonyManager) this
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    m_DeviceId = phoneMgr.getDeviceId();
                } catch (Exception e) {
                    m_DeviceInfo = "unknow";
                }
            }
            if (m_DeviceId == null) {
                try {
                    m_DeviceId = android.provider.Settings.Secure.getString(getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                }
            }

            // A missing asset file is only logged, so startup goes on with whatever keys were
            // loaded.
            m_Settings = new IniFile();
            try {
                m_Settings.open(getResources().getAssets().open("settings.ini"));
            } catch (Exception e) {
                logError(e.getMessage());
            }

            try {
                m_Settings.open(getResources().getAssets().open("vendor_settings.ini"));
            }
            catch (Exception e) {
                logError(e.getMessage());
            }

            // isThrow is true, so a missing section or key throws, and initialize returns false
            // before checkpoint 0 is sent.
            m_HttpUrl = m_Settings.getString("app settings", "check_point_url", null, true);
            // Checkpoint 0 carries the device info string as its value, with player id 0.
            sendCheckPoint(0, m_DeviceInfo,"0");
            NotificationService.startService(this);
        } catch (Exception e) {
            // Fields assigned before the failing step keep their values.
            return false;
        }
        return true;
    }

    /**
     * The shorter overloads fill in an empty value and player id "0", then delegate to the
     * three-argument form.
     */
    public void sendCheckPoint(int CheckPoint) {
        sendCheckPoint(CheckPoint,"", "0");
    }
    public void sendCheckPoint(int CheckPoint, String FuncValue)
    {
        sendCheckPoint(CheckPoint, FuncValue, "0");
    }
    public void sendCheckPoint(int CheckPoint, String FuncValue, String PlayerID)
    {
        // This only queues the request; the network call happens later on the worker thread, so
        // callers do not wait.
        httpThread.sendCheckPoint(m_HttpUrl, PlayerID, CheckPoint, getDeviceId_2(), FuncValue);
    }
    public void sendRequest(String url ,HashMap Params, HttpCallBack CallBack) {
        httpThread.sendRequest(url, Params, CallBack);
    }

    //-----------------------------------------------------test send server interface ----------
    public void sendCheckPointByU3D(String value)
    {
        // value has the form checkpoint:playerId:funcValue, so 5:1001:abc sends checkpoint 5 for
        // player 1001 with value abc. Fewer than three parts, an empty last part or a non-numeric
        // first part throws.
        String[] arr = value.split(":");
        UnityPlayer.UnitySendMessage("DebugConsole", "LogJava", "sendCheckPointByU3D   " + value);
        sendCheckPoint(Integer.parseInt(arr[0]), arr[2], arr[1]);
    }
    /**
     * test log --------u3d console
     */
    public void log_u3d(String info)
    {
        System.out.println(info);
        UnityPlayer.UnitySendMessage("DebugConsole", "LogJava", info);
    }
    /**
     * These helpers forward to LogFile, which drops a message whose level number exceeds its
     * configured level.
     */
    public void logWarn(String Msg) throws IOException {
        m_LogFile.warn(Msg);
    }

    public void logDebug(String Msg) throws IOException {
        m_LogFile.debug(Msg);
    }

    public void logFatal(String Msg) throws IOException {
        m_LogFile.fatal(Msg);
    }

    public void logInfo(String Msg) throws IOException {
        m_LogFile.info(Msg);
    }

    public void logError(String Msg) throws IOException {
        m_LogFile.error(Msg);
    }

    public void finish()
    {
        // stop only clears the run flag and wakes the worker. Requests already taken from the
        // queue still complete; those still queued are not sent.
        if (httpThread != null)
        {
            httpThread.stop();
        }
        super.finish();
    }


    protected void onStart() {
        Log.i("tuisong","onStart"+"       ");
        // The service is started on every onStart and stopped in onStop and onDestroy, which ties
        // it to the visible lifetime of the activity.
        NotificationService.startService(this);
        super.onStart();
    }

    public void onStop() {
        Log.i("tuisong","onStop"+"       ");
        NotificationService.stopService(this);
        super.onStop();
    }

    public void onDestroy() {
        Log.i("tuisong","onDestroy"+"       ");
        NotificationService.stopService(this);
        super.onDestroy();

    }

    public void updateNotification(String value) {
        // The raw value goes out as the data extra under NotificationService's data action.
        // Parsing it is left to whatever receives that action.
        Intent i = new Intent();
        i.setAction(NotificationService.NOTIFICATION_DATA_ACTION);
        i.putExtra("data", value);
        sendBroadcast(i);
    }

    public void onCallVoiceRecord(String funcID, String arg)
    {
        // funcID must be a decimal integer string, or parseInt throws.
        voiceRecord.onCall(Integer.parseInt(funcID), arg);
    }


    public void onSendToU3D(String event_id, String msg)
    {
        // Messages to Unity have the form event_id;msg, for example 3;ok, and go to
        // Activity_Msg_Receiver on the CMainwork object.
        String str_data = event_id + ";" + msg;
        UnityPlayer.UnitySendMessage("CMainwork", "Activity_Msg_Receiver", str_data);
    }

}
