package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * Stand-in for DCloud's WeChat sign-in callback Activity, a sign-in service that is not rebuilt:
 * a plain Activity.
 */
public class AbsWXCallbackActivity extends Activity {
}
