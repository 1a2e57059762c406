package com.qihoo.gamecenter.sdk.matrix;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

/**
 * Stand-in for the platform's sign-in and billing SDK. It is not rebuilt: each screen is started
 * as the intent's activity, so the host sees it open, and the user's result is answered at once.
 * Login (function_code 257) signs in with a fresh access_token, switch account (258) is done, quit
 * (2050) quits with which 2; the forum (2049) takes no callback. setNextAnswer sets the user's
 * next choice on a screen, used once. Pay (259) answers unpaid; only setPaidForTest changes that.
 */
public class Matrix {
    private static final int FUNCTION_LOGIN = 257;
    private static final int FUNCTION_SWITCH_ACCOUNT = 258;
    private static final int FUNCTION_PAY = 259;
    private static final int FUNCTION_QUIT = 2050;

    private static String nextAnswer = null;
    private static boolean paid = false;

    public static int initCount = 0;
    public static int destroyCount = 0;

    public static void setNextAnswer(String json) {
        nextAnswer = json;
    }

    /** For a test's own call only. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public static void init(Context context) {
        // This only counts calls for tests to check. The real SDK's init sets up the SDK for the
        // context, and this stub does none of that.
        initCount++;
    }

    public static void destroy(Context context) {
        destroyCount++;
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        invokeActivity(context, intent, callback);
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        context.startActivity(intent);
        if (callback == null) {
            return;
        }
        int functionCode = intent.getIntExtra("function_code", 0);
        String answer;
        if (functionCode == FUNCTION_PAY) {
            answer = paid ? "{\"errno\":0,\"msg\":\"paid\"}" : "{\"errno\":1,\"msg\":\"unpaid\"}";
        } else if (nextAnswer != null) {
            answer = nextAnswer;
            nextAnswer = null;
        } else if (functionCode == FUNCTION_LOGIN) {
            answer = "{\"errno\":0,\"data\":{\"access_token\":\"" + UUID.randomUUID() + "\"}}";
        } else if (functionCode == FUNCTION_SWITCH_ACCOUNT) {
            answer = "{\"errno\":0}";
        } else if (functionCode == FUNCTION_QUIT) {
            answer = "{\"which\":2,\"label\":\"quit\"}";
        } else {
            answer = "{}";
        }
        callback.onFinished(answer);
    }
}
