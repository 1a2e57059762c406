package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

/**
 * Stand-in for the platform SDK's screen (login, switch account, pay, forum, quit). It shows
 * nothing; Matrix answers for the user.
 */
public class ContainerActivity extends Activity {
}
