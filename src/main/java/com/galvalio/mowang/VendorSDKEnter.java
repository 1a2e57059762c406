/*
 * Connects Unity-side requests to the SDK through one Handler. onCall posts a message, and the
 * handler either runs an SDK action (login, logout, server login, pay, quit) or forwards a result
 * to Unity through op_callback. SDK callbacks return their results through sendCallBack and
 * onCall, so results reach Unity on the handler's thread. The static USER_TOKEN is shared by
 * login, logout and server login, and empty means logged out.
 */
package com.galvalio.mowang;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galvalio.mowang.datastruct.CBData_PlatformLogin;
import com.galvalio.mowang.datastruct.CBData_PlatformPay;
import com.galvalio.mowang.datastruct.CBData_ServerLogin;
import com.galvalio.mowang.datastruct.CallBackDataStruct;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONObject;

public class VendorSDKEnter  {

  public static final boolean ACTIVE_SDK = true;

	private static final String APP_ID = "0";
	private static final String APP_KEY = "test";
	private static final int PLATFORM_ID = 1; // 360
	private static final String TAG = "360SDK"; // 360SDK

	/**
	 * Set from the login result, cleared by the logout callback, and sent as the session parameter
	 * of the server login URL.
	 */
	private static String USER_TOKEN = "";  // 360 当前用户TOKEN
	
	private MoWangActivity mainActivity;
	private SDKUserBase sdkUserBase;
	
	private Handler m_Msg_Handler = null;
	
	public VendorSDKEnter(MoWangActivity _activity) {
        mainActivity = _activity;
		sdkUserBase = new SDKUserBase(_activity);
		init_Handler();
    }
	// ----------------------- 执行U3D或是原生指令 ----------------------------
    // Handle init
    @SuppressLint("HandlerLeak")
	private void init_Handler() {
  		// A Handler built without a Looper binds to the constructing thread, so the constructor
  		// must run on a Looper thread.
  		m_Msg_Handler = new Handler() {
  			public void handleMessage(Message msg) {
  				switch (msg.what) {
  				case Msg_Define.ON_PLATFORM_LOGIN:
  					onCall_platform_login(false);
  					break;
  				case Msg_Define.ON_PLATFORM_LOGOUT:
  					onCall_platform_logout();
  					break;
  				case Msg_Define.ON_SERVER_LOGIN:
  					onCall_server_login(mainActivity.get_server_login_url());
  					break;
  				case Msg_Define.ON_USER_PAY:
  					// ON_USER_PAY and ON_PLATFORM_QUIT call toString on msg.obj, so it must be
  					// non-null.
  					onCall_user_pay(msg.obj.toString());
  					break;
  				case Msg_Define.ON_PLATFORM_QUIT:
  					onCall_platform_quit( msg.obj.toString());
  					break;
  				case Msg_Define.OP_CALLBACK_PLATFORM_LOGIN:
  					op_callback("SDK_CALLBACK_PLATFORM_LOGIN",(CallBackDataStruct)msg.obj);
  					break;
  				case Msg_Define.OP_CALLBACK_PLATFORM_LOGOUT:
  					op_callback("SDK_CALLBACK_PLATFORM_LOGOUT",(CallBackDataStruct)msg.obj);
  					break;
  				case Msg_Define.OP_CALLBACK_SERVER_LOGIN:
  					op_callback("SDK_CALLBACK_SERVER_LOGIN",(CallBackDataStruct)msg.obj);
  					break;
  				case Msg_Define.OP_CALLBACK_USER_PAY:
  					op_callback("SDK_CALLBACK_USER_PAY",(CallBackDataStruct)msg.obj);
  					break;
  				}
  			}
  		};
  	}

	/**
	 * Asynchronous: the work runs later on the handler's thread, after this returns.
	 */
	public void onCall(int funcID, Object arg) {
		Message msg = new Message();
		msg.what = funcID;
		msg.obj = arg;
		m_Msg_Handler.sendMessage(msg);
	}
    // ----------------------- 360SDK操作函数----------------------------
    /*
	 *  初始化SDK
	 *  */
    public void init_SDK() {
        Matrix.init(mainActivity);
    }
    
	/**
	 * 调用360进行平台登录
	 * @param is_auto_login 是否自动登录
	 */
    public void onCall_platform_login(boolean is_auto_login) {
   		 // When a token exists, login goes to logout instead. Logout clears the token and calls
   		 // login again, which then opens the login screen, so a login call while logged in acts as
   		 // an account switch.
   		 if(!TextUtils.isEmpty(USER_TOKEN)) { 
			 onCall_platform_logout();
		 }else{
			    //以下代码启动界面进行登录操作
				Intent intent = sdkUserBase.getLoginIntent(true);
	    		//SDK放回结果的回调
				IDispatcherCallback callback = new IDispatcherCallback() {
					@Override
					public void onFinished(String data) {
						
						// 判断是否取消了登录
						boolean isCancelLogin = sdkUserBase.isCancelLogin(data);
						// A cancelled login sends nothing back to Unity.
						if ( !isCancelLogin ) 
						{
							//解析access_token
							USER_TOKEN = sdkUserBase.parseAccessTokenFromLoginResult(data);
							//获取access_token之后的处理
							if (!TextUtils.isEmpty(USER_TOKEN)) {
								CBData_PlatformLogin databack = new CBData_PlatformLogin();
								databack.setUserName("点击切换帐号");
								callback_platform_login(databack);
								
							} else {
								// An empty token shows a toast only, and Unity gets no callback.
								Toast.makeText(mainActivity, "无法登录平台(TOKEN_NULL)", Toast.LENGTH_LONG).show();
							}
						}
					}
				};
				Matrix.execute(mainActivity, intent, callback);    			 
		 }
    	
    }
    
    /*
	 * 登出操作
	 * */
    public void onCall_platform_logout() {
    
			Intent intent = sdkUserBase.getSwitchAccountIntent(true);

			Matrix.invokeActivity(mainActivity, intent, new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					USER_TOKEN = "";
					onCall_platform_login(true);
				}
			});
	}
    
    public void onCall_server_login(String url_head) {
		// Parameters are appended with "&", so url_head must already hold a query string. For
		// example, "a?b=1" becomes "a?b=1&username=&session=" followed by the token.
		String request_url = String.format("%s&username=%s&session=%s",
						url_head,
						"",
						USER_TOKEN);	// USER TOKEN
		mainActivity.log_u3d("login URL :>>" + request_url);		
    	mainActivity.sendRequest( request_url, null,
			 new HttpCallBack(){
				 @Override
			    public void onResponse(int state,String msg){
					 CBData_ServerLogin databack = new CBData_ServerLogin();
			    	 databack.setState(state);
			    	 databack.setRequestMsg(msg);
			    	 // The HTTP state and body are passed through unchanged to Unity.
			    	 callback_server_login(databack);
			  }
			 }
		 );     	
    }
    
    /**
	 * 解析支付参数
	 */
    public void onCall_user_pay(String pay_section) {
    	// pay_section is INI text whose "pay" section supplies product_id, product_name and
    	// amount. A missing key becomes "".
    	try{
			IniFile payItemFile = new IniFile();
			payItemFile.open_string(pay_section);
			Intent intent = sdkUserBase.getPayIntent(true,
					payItemFile.getString("pay", "product_id", ""),
					payItemFile.getString("pay", "product_name", ""),
					payItemFile.getString("pay", "amount", ""));
			Matrix.invokeActivity(mainActivity, intent, new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					CBData_PlatformPay databack = new CBData_PlatformPay();
					try {
						JSONObject json = new JSONObject(data);
						// State is 1 only when errno is 0. A missing errno reads as -1 and gives
						// 0.
						databack.setState(json.optInt("errno", -1) == 0 ? 1 : 0);
						databack.setMsg(json.optString("msg"));
					} catch (Exception e) {
						// Unparseable data still produces a callback, carrying the exception
						// message.
						databack.setMsg(e.getMessage());
					}
					callback_user_pay(databack);
				}
			});
    	}catch(Exception e){
    		// A failure before the SDK call is only logged to Unity, and no pay callback is sent.
    		mainActivity.log_u3d(e.getMessage());
    	}
    	
	}
     
    /**
     * 调用SDK的退出界面
     */
    public void onCall_platform_quit( String cpPath) {
    	Intent intent = sdkUserBase.getSdkQuit(true);
		Matrix.invokeActivity(mainActivity, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				try {
					JSONObject json = new JSONObject(data);
					int which = json.optInt("which", -1);
					String label = json.optString("label");
					// A which of 0 keeps the game running. 1 opens the forum and then exits. Any
					// other value, including a missing key (-1), exits at once.
					switch (which) {
					case 0:
						return;
					case 1:
						openSdkBBS(true);
						break;
					}
					mainActivity.finish();
					System.exit(0);
				} catch (Exception e) {
					e.printStackTrace();
					mainActivity.log_u3d(e.getMessage());				}
			}
		});
	}
    
    
    /**
	 * 调用360的论坛界面
	 */
    protected void openSdkBBS(boolean islandscape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", islandscape);
		bundle.putInt("function_code", 2049);
		Intent intent = new Intent(mainActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		// A null callback means no result is returned from this screen.
		Matrix.invokeActivity(mainActivity, intent, null);
	}
    
    // Handle onDestroy
    public void onDestroy() {
    	// 释放资源
		if (sdkUserBase != null) {
			Log.i("MyTest"," 销毁退出");
			Matrix.destroy(mainActivity);
		}
	}
    
    //--------------------------------------SDK回调Unity函数------------------------------------------
    public void sendCallBack(int funcID, CallBackDataStruct dataBack)
    {
    	onCall(funcID, dataBack);
    }
    
    public void op_callback(String event_id,CallBackDataStruct dataBack){
    	dataBack.serialize();
    	
    	// Runs on the handler's thread and sends the event name with the serialized data.
    	mainActivity.onSendToU3D(event_id, dataBack.serialize());
    }
    
    /*
     * 系统回调函数
     * */
    private void callback_platform_login(CBData_PlatformLogin dataBack) {
    	sendCallBack(Msg_Define.OP_CALLBACK_PLATFORM_LOGIN,dataBack);
    }

	private void callback_platform_logout(CallBackDataStruct dataBack) {
		sendCallBack(Msg_Define.OP_CALLBACK_PLATFORM_LOGOUT,dataBack);
    }

	private void callback_server_login(CBData_ServerLogin dataBack) {
		sendCallBack(Msg_Define.OP_CALLBACK_SERVER_LOGIN,dataBack);
    }
	
	private void callback_user_pay(CBData_PlatformPay dataBack) {
		sendCallBack(Msg_Define.OP_CALLBACK_USER_PAY, dataBack);
    }
}
