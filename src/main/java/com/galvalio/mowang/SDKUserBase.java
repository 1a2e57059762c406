/*
 * Builds the intents that launch the SDK's ContainerActivity for login, account switch, payment
 * and quit. Each intent carries the orientation flag and a function_code that selects the screen.
 * It also reads the login callback JSON to tell a cancelled login apart and to extract the access
 * token.
 */
package com.galvalio.mowang;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;

import org.json.JSONObject;

public class SDKUserBase {

    protected String mAccessToken = null;

    private BaseActivity baseActivity = null;

    public SDKUserBase(BaseActivity ac) {
        baseActivity = ac;
    }

    /**
     * 是否是取消了登录
     */
    public boolean isCancelLogin(String result) {
        // A parsed result whose errno is missing or -1 shows the raw result in a toast and counts
        // as cancelled. Unparseable text returns false, so the caller goes on to parse the token.
        boolean canceled = false;
        try {
            JSONObject data = new JSONObject(result);
            int errno = data.optInt("errno", -1);
            if (-1 == errno) {
                Toast.makeText(baseActivity, result, Toast.LENGTH_LONG).show();
                canceled = true;
            }
        } catch (Exception e) {
            canceled = false;
        }
        return canceled;
    }

    /**
     * 解析登录返回结果
     * @param result 登录返回的json
     * @return token
     */
    public String parseAccessTokenFromLoginResult(String result) {
        // Returns data.access_token. It returns null if the JSON or either key is missing.
        String token = null;
        try {
            JSONObject data = new JSONObject(result);
            token = data.getJSONObject("data").getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * 获取登录意图
     */
    public Intent getLoginIntent(boolean islandscape) {
        // The extras here are read by ContainerActivity. Their names and values must stay as they
        // are.
        Intent intent = new Intent(baseActivity, ContainerActivity.class);
        intent.putExtra("screen_orientation", islandscape);
        intent.putExtra("function_code", 257);

        /* 登录界面是否关闭按钮的显示 */
        intent.putExtra("login_show_close_icon", true);

        /* 是否允许离线登录 */
        intent.putExtra("support_offline", false);

        /* 重新登录界面是否显示“自动登录”开关 */
        intent.putExtra("show_autologin_switch", false);

        /* 是否隐藏欢迎提示 */
        intent.putExtra("hide_wellcom", false);

        return intent;
    }

    /**
     * 获取切换账号意图
     */
    public Intent getSwitchAccountIntent(boolean islandscape) {
        // Unlike the login intent, this one hides the close icon and sets no autologin switch
        // extra.
        Intent intent = new Intent(baseActivity, ContainerActivity.class);
        intent.putExtra("screen_orientation", islandscape);
        intent.putExtra("function_code", 258);
        intent.putExtra("login_show_close_icon", false);
        intent.putExtra("support_offline", false);
        intent.putExtra("hide_wellcom", false);
        return intent;
    }

    /**
     * 获取支付意图
     */
    public Intent getPayIntent(boolean islandscape, String productId, String productName, String amount) {
        // Product id, name and amount are passed as strings exactly as given.
        Intent intent = new Intent(baseActivity, ContainerActivity.class);
        intent.putExtra("screen_orientation", islandscape);
        intent.putExtra("function_code", 259);
        intent.putExtra("product_id", productId);
        intent.putExtra("product_name", productName);
        intent.putExtra("amount", amount);
        return intent;
    }

    /**
     * 跳转到360退出界面
     */
    protected Intent getSdkQuit(boolean islandscape) {
    	// Collects the extras in a Bundle and copies them with putExtras, which has the same
    	// effect as calling putExtra for each.
    	Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", islandscape);
		bundle.putInt("function_code", 2050);
		bundle.putString("ui_background_pictrue", "");
		Intent intent = new Intent(baseActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
}
