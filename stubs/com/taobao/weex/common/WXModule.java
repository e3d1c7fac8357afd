package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the uni-app/Weex runtime's module base class, which no registry serves: the page's
 * instance that the runtime hands in, and the hook it calls when the page's Activity is destroyed.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityDestroy() {
    }
}
