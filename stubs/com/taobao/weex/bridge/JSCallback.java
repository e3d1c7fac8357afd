package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app/Weex runtime's callback into the page's JavaScript, which no registry serves.
 */
public interface JSCallback {
    void invoke(Object data);
}
