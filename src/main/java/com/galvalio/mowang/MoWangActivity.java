/*
 * The main game activity. On creation it runs BaseActivity's initialize, reports checkpoint 2 and
 * lets super.onCreate build the Unity view. It then sets up the vendor SDK wrapper between
 * checkpoints 3 and 1. Calls from Unity and from the SDK side are routed by numeric id into
 * VendorSDKEnter.onCall. The login and server-list URLs come from the vendor_network_settings
 * section of the settings.
 */
package com.galvalio.mowang;

import android.os.Bundle;

public class MoWangActivity extends BaseActivity {
    protected VendorSDKEnter           vendorSDKEnter;
    protected CProgressDialog	       pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // A throwable at any step skips the remaining steps and is only reported to the Unity
            // console.
            initialize();
            sendCheckPoint(2);
            super.onCreate(savedInstanceState);
            init_vendorSDK();
        } catch (Throwable th) {
            log_u3d("Exception: "+ th.getMessage());
        }
    }


    /**
     * game open
     */
    protected void onOpen()
    {
        vendorSDKEnter.onCall(Msg_Define.ON_PLATFORM_LOGIN, "");
    }
    /**
     * process msg key from u3d
     */
    protected void onU3DCall(String funcID, String arg)
    {
        // funcID must parse as a decimal integer; its value should match one of the Msg_Define
        // ids.
        vendorSDKEnter.onCall(Integer.parseInt(funcID), arg);
    }

    /**
     * process msg key from call vendor sdk
     */
    protected void onSDKCall(String funcID, String arg)
    {
        vendorSDKEnter.onCall(Integer.parseInt(funcID), arg);
    }

    protected void onU3DQuit(String state)
    {
        vendorSDKEnter.onCall(Msg_Define.ON_PLATFORM_QUIT, state);
    }

    private void init_vendorSDK()
    {
        pd= new CProgressDialog();
        vendorSDKEnter=new VendorSDKEnter(this);
        sendCheckPoint(3);
        vendorSDKEnter.init_SDK();
        sendCheckPoint(1);
    }


    public String get_server_login_url()
    {
        // The quiet getter returns an empty string when the section or key is absent.
        return m_Settings.getString("vendor_network_settings", "HTTP_LOGIN", "");
    }

    public String get_server_list_url()
    {
        return m_Settings.getString("vendor_network_settings", "HTTP_SERVER_LIST", "");
    }

    public void onDestroy() 
    {
    	super.onDestroy();
    	// vendorSDKEnter is null if onCreate failed before init_vendorSDK, so it is checked before
    	// use.
    	if (vendorSDKEnter != null)
    	{
    		vendorSDKEnter.onDestroy();
    	}
    }




}
