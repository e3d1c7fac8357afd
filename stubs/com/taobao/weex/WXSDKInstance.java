package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the uni-app/Weex runtime's page instance, which no registry serves: it holds the
 * page's Context and hands global events to the page, here as a log line under the tag "WXSDKInstance".
 */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i("WXSDKInstance", eventName + " " + params);
    }
}
