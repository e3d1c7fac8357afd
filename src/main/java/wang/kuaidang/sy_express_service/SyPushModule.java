/*
 * Bridges JavaScript calls from a Weex page to three Android services: an audio service and a push
 * service that are bound, and SyService, which is started. JS first supplies a token through
 * setToken or startMainService. startMainService then registers a socket-state receiver, binds
 * both services, asks to ignore battery optimizations and starts SyService if it is not running.
 * When the push service connects, openWebSocket saves the token, has the service build its
 * WebSocket client and keeps that client in PushClient. TOKEN, isOpenService, PushBinder and
 * PushClient are shared by the status and send methods. Socket state broadcasts return through
 * SocketStateReceiver and reach JS as the global event "onSocketStateChange".
 */
package wang.kuaidang.sy_express_service;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.List;

/**
 * JS-facing methods here mostly answer through a JSON callback whose "code" is a string, with "1"
 * for success; a toast stands in when startMainService gets no callback.
 */
public class SyPushModule extends WXModule {
    /**
     * 定位权限申请Code
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;
    /**
     * 服务绑定状态
     */
    private Boolean isOpenService = false;

    private static String TAG = "SyPushModule";

    /**
     * Filled by AudioServiceConnection once the audio service has bound.
     */
    private SyAudioService.SyAudioServiceBinder AudioBinder;
    /**
     * 绑定服务
     */
    private SyPushService.SyPushServiceBinder PushBinder;
    /**
     * 连接实体
     */
    private JWebSocketClient PushClient;

    private SocketStateReceiver mSocketStateReceiver;
    /**
     * isUseToken treats both null and "" as no token.
     */
    private String TOKEN = null;

    public void showToast(String content) {
        Toast.makeText(mWXSDKInstance.getContext(), content, Toast.LENGTH_LONG).show();
    }

    @JSMethod(uiThread = true)
    public void openSetting() {
        // Requires the Weex context to be an Activity because of the cast.
        SettingUtil.enterWhiteListSetting((Activity) mWXSDKInstance.getContext());
    }

    @JSMethod(uiThread = true)
    public void setToken(String token) {
        // Not validated; an empty string is stored but isUseToken still reports no token. The
        // value is only used on the next openWebSocket call.
        this.TOKEN = token;
    }

    private boolean isUseToken() {
        // Example: a TOKEN of null or "" gives false, and "abc" gives true.
        if(TOKEN==null || TOKEN.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityDestroy() {
        Log.e(TAG, "onActivityDestroy");
        Activity context = (Activity) mWXSDKInstance.getContext();
        // The receiver is released only while registered, and the services only while the binding
        // of startMainService stands. Android throws IllegalArgumentException for an unknown
        // receiver or connection.
        if (mSocketStateReceiver != null) {
            context.unregisterReceiver(mSocketStateReceiver);
        }
        if (isOpenService) {
            context.unbindService(AudioServiceConnection);
            context.unbindService(PushServiceConnection);
            Log.d(TAG, "unbindService->success");
        }
        super.onActivityDestroy();
    }

    /**
     * 语音播报-服务绑定
     */
    private ServiceConnection AudioServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e(TAG, "语音服务与活动成功绑定");
            // The cast holds only for the local binder class that SyAudioService returns in this
            // process.
            AudioBinder = (SyAudioService.SyAudioServiceBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "推送服务与活动断开");
        }
    };

    /**
     * WebSocket-服务绑定
     */
    private ServiceConnection PushServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e(TAG, "推送服务与活动成功绑定");
            showToast("推送服务服务成功绑定");
            PushBinder = (SyPushService.SyPushServiceBinder) iBinder;
            // This runs asynchronously after bindWebSocketService. TOKEN was already set by
            // startMainService before the bind, so the token check in openWebSocket passes.
            openWebSocket();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "推送服务与活动断开");
            showToast("推送服务服务断开");
        }
    };

    @JSMethod(uiThread = true)
    /**
     * 启动听单服务
     */
    public void startMainService(JSONObject options, JSCallback callback) {
        // A token in options takes precedence over a stored one. Example: with TOKEN "abc" and no
        // "token" key, the call proceeds with "abc"; with neither, the callback gets code "2" and
        // nothing is bound.
        String token = options.getString("token");
        if(!isUseToken() && (token==null || token.equals(""))) {
            if (callback != null) {
                JSONObject callbackJson = new JSONObject();
                callbackJson.put("code", "2");
                callbackJson.put("msg", "未设置token");
                callback.invoke(callbackJson);
            } else {
                showToast("未设置token");
            }
            return;
        }
        if(token!=null && !token.equals("")) {
            setToken(token);
            Log.e(TAG, "设置token："+token);
        }
        // The first successful call does the full setup. Later calls only make sure SyService is
        // running and report success.
        if (!isOpenService) {
            if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
                // The receiver is registered before the push service is bound, so it is in place
                // before onServiceConnected opens the socket.
                bindAudioService();
                //连接广播
                initSocketStateReceiver();
                bindWebSocketService();
                // Set immediately, so a second call made before the connections arrive takes the
                // else branch and does not bind again.
                isOpenService = true;
                // Shown on each first start; it requires the Activity context checked above.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName()));
                mWXSDKInstance.getContext().startActivity(intent);
                Log.e(TAG, "获取电池优化白名单");
                Log.d(TAG, "检查SyService服务");
                Context context = mWXSDKInstance.getContext();
                Intent mIntent = new Intent(context, SyService.class);
                // getComponent is non-null here because the Intent names SyService explicitly.
                if (! isServiceRunning(context, mIntent.getComponent().getClassName())) {
                    Log.e(TAG, "SyService服务未运行");
                    context.startService(mIntent);
                }
                if (callback != null) {
                    JSONObject callbackJson = new JSONObject();
                    callbackJson.put("code", "1");
                    callbackJson.put("msg", "已开启听单服务");
                    callback.invoke(callbackJson);
                } else {
                    showToast("已开启听单服务");
                }
            } else {
                if (callback != null) {
                    JSONObject callbackJson = new JSONObject();
                    callbackJson.put("code", "3");
                    callbackJson.put("msg", "mWXSDKInstance不存在");
                    callback.invoke(callbackJson);
                } else {
                    showToast("mWXSDKInstance不存在");
                }
            }
        } else {
            // A token passed on this path is stored, but it only reaches the push service when
            // startWebSocket calls openWebSocket again.
            Log.d(TAG, "检查SyService服务");
            Context context = mWXSDKInstance.getContext();
            Intent mIntent = new Intent(context, SyService.class);
            if (! isServiceRunning(context, mIntent.getComponent().getClassName())) {
                Log.e(TAG, "SyService服务未运行");
                context.startService(mIntent);
            }
            if (callback != null) {
                JSONObject callbackJson = new JSONObject();
                callbackJson.put("code", "1");
                callbackJson.put("msg", "已开启服务");
                callback.invoke(callbackJson);
            } else {
                showToast("已开启服务");
            }
        }
    }

    /**
     * Matches fully qualified class names against at most 1000 entries from getRunningServices. An
     * empty or null name returns false without querying the system.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        if (TextUtils.isEmpty(className)) {
            return isRunning;
        }
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(1000);
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                Log.i(TAG, "服务正在运行：" + serviceList.get(i).service.getClassName());
                break;
            }
        }
        if (!isRunning) {
            Log.i(TAG, "服务未运行：" + className);
        }
        return isRunning;
    }


    /**
     * 链接语音服务
     */
    private void bindAudioService(){
        Context context = mWXSDKInstance.getContext();
        Intent bindIntent = new Intent(context, SyAudioService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binding lasts until
        // onActivityDestroy unbinds it.
        context.bindService(bindIntent,
                AudioServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindAudioService");
    }

    /**
     * 连接推送服务
     */
    private void bindWebSocketService() {
        Context context = mWXSDKInstance.getContext();
        Intent bindIntent = new Intent(context, SyPushService.class);
        context.bindService(bindIntent,
                PushServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindWebSocketService");
    }

    /**
     * 关闭连接
     */
    @JSMethod(uiThread = true)
    public void stopWebSocket(JSCallback callback) {
        JSONObject result = new JSONObject();
        // The service's isNeedReconnect flag is cleared before closeConnect, so it is already
        // false while the connection closes. The reply is always code "1", even when nothing was
        // open. The callback must be non-null because it is invoked directly.
        if (isOpenServiceSync()) {
            PushBinder.getService().isNeedReconnect = false;
            PushBinder.getService().closeConnect();
            Log.d(TAG, "停止WebSocket服务");
        }
        result.put("code", "1");
        result.put("msg", "success");
        callback.invoke(result);
    }


    /**
     * 初始化并开启连接
     */
    private boolean openWebSocket() {
        // The toast shows TOKEN as it is, which is null or an empty string.
        if(! isUseToken()) {
            showToast("未绑定token："+TOKEN);
            return false;
        }
        if (PushBinder != null) {
            // commit writes synchronously, so "userToken" is in the "data" preferences before the
            // service builds its client.
            SharedPreferences.Editor editor = mWXSDKInstance.getContext().getSharedPreferences("data",
                    Context.MODE_PRIVATE).edit();
            editor.putString("userToken", TOKEN);
            editor.commit();
            PushBinder.getService().initSocketClient();
            // isOpenServiceSync, isOpenService and sendSocketData test the client made here.
            PushClient = PushBinder.getService().client;
            // The result is ignored; the permission request, if any, does not delay the return of
            // true.
            checkBackgroundLocationPermission();
            return true;
        } else {
            Log.d(TAG, "检查SyService服务");
            Context context = mWXSDKInstance.getContext();
            Intent mIntent = new Intent(context, SyService.class);
            if (! isServiceRunning(context, mIntent.getComponent().getClassName())) {
                Log.e(TAG, "SyService服务未运行");
                context.startService(mIntent);
            }
            showToast("未绑定服务");
            // Resetting the flag lets the next startMainService call bind again instead of taking
            // the already-open branch.
            isOpenService = false;
            return false;
        }
    }

    /**
     * 检查后台定位权限
     */
    protected boolean checkBackgroundLocationPermission() {
        Activity context = (Activity) mWXSDKInstance.getContext();
        // Below Android 10 nothing is checked or requested. True is returned there and also after
        // a request, since the user answers asynchronously.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10
            Log.d(TAG, "checkBackgroundLocationPermission: 开始检查权限");
            boolean isAllGranted = checkPermissionAllGranted(
                new String[]{
                    // 前台定位权限
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    // 后台定位权限
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }
            );
            if (isAllGranted) {
                // 已经申请了权限
                Log.d(TAG, "checkBackgroundLocationPermission: 已有全部权限");
                return true;
            } else {
                // 申请权限
                Log.d(TAG, "checkBackgroundLocationPermission: 开始申请权限");
                // All three permissions are requested again even if only one is missing.
                ActivityCompat.requestPermissions(
                    context,
                    new String[]{
                        // 前台定位权限
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        // 后台定位权限
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    },
                    MY_PERMISSION_REQUEST_CODE
                );
            }
        }
        return true;
    }

    /**
     * 判断权限集合
     * permissions ： 权限数组
     * return true-表示所有权限都已经申请  ，false-表示有的权限未申请
     */
    private boolean checkPermissionAllGranted(String[] permissions) {
        // Stops at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(),
                permission) != PackageManager.PERMISSION_GRANTED) {
                // 只要有一个权限没有被授予, 则直接返回 false
                Log.d(TAG, "checkPermissionAllGranted: 没有权限->" + permission);
                return false;
            }
        }
        return true;
    }


    /**
     * 启动连接
     */
    @JSMethod(uiThread = true)
    public void startWebSocket(JSCallback callback) {
        JSONObject result = new JSONObject();
        // Code "0" means no token or no push binder, and "msg" is "success" in both cases.
        if(openWebSocket()) {
            result.put("code", "1");
        } else {
            result.put("code", "0");
        }
        result.put("msg", "success");
        callback.invoke(result);
    }

    /**
     * 获取服务开启状态
     */
    @JSMethod(uiThread = true)
    public boolean isOpenServiceSync() {
        // All three must hold, so this is false before the push service connects and false again
        // once the client reports closed.
        if (this.isOpenService && this.PushClient != null && !this.PushClient.isClosed()) {
            return true;
        }
        return false;
    }

    @JSMethod(uiThread = true)
    public void isOpenService(JSCallback callback) {
        JSONObject result = new JSONObject();
        // Uses the same three conditions as isOpenServiceSync but answers through the callback.
        if (this.isOpenService && this.PushClient != null && !this.PushClient.isClosed()) {
            result.put("code", "1");
        } else {
            result.put("code", "0");
        }
        result.put("msg", "success");
        callback.invoke(result);
    }

    /**
     * 发送消息
     */
    @JSMethod(uiThread = true)
    public void sendSocketData(JSONObject json, JSCallback callback) {
        JSONObject result = new JSONObject();
        if (this.isOpenService && this.PushClient != null && !this.PushClient.isClosed()) {
            // The JSON is sent as its fastjson string form. Code "1" only means the text was
            // handed to the service.
            PushBinder.getService().sendMsg(json.toString());
            result.put("code", "1");
            result.put("msg", "已发送");
        } else {
            result.put("code", "0");
            result.put("msg", "服务未开启或者已断开");
        }
        callback.invoke(result);
    }

    /**
     * 广播处理
     */
    @JSMethod(uiThread = true)
    public void closeSocketReceiver() {
        // The field is nulled afterwards so onActivityDestroy and initSocketStateReceiver do not
        // unregister it a second time.
        Activity context = (Activity) mWXSDKInstance.getContext();
        context.unregisterReceiver(mSocketStateReceiver);
        mSocketStateReceiver = null;
    }

    @JSMethod(uiThread = true)
    public void initSocketStateReceiver() {
        // Replaces any earlier receiver so that each broadcast is handled only once.
        if (mSocketStateReceiver != null) {
            closeSocketReceiver();
        }
        mSocketStateReceiver = new SocketStateReceiver();
        IntentFilter mSocketStateFilter = new IntentFilter();
        // The action string and the int extra key are both JWebSocketClient.SOCKET_CLIENT_STATE,
        // as SyPushService broadcasts them.
        mSocketStateFilter.addAction(JWebSocketClient.SOCKET_CLIENT_STATE);
        Activity context = (Activity) mWXSDKInstance.getContext();
        // Registered on the Activity, so it must be unregistered there, as onActivityDestroy and
        // closeSocketReceiver do.
        context.registerReceiver(mSocketStateReceiver,mSocketStateFilter);
        Log.d(TAG, "initSocketStateReceiver");
    }

    /**
     * WebSocket状态广播处理Receiver
     */

    class SocketStateReceiver extends BroadcastReceiver {

        /**
         * Each broadcast becomes at most one JS event carrying {"state":"on"} or {"state":"off"},
         * and every broadcast is then passed on to onSocketStateChanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing extra and falls through to default. Only STATE_ON and STATE_OFF
            // fire the "onSocketStateChange" event to JS.
            int state = intent.getIntExtra(JWebSocketClient.SOCKET_CLIENT_STATE, -1);
            JSONObject result = new JSONObject();
            switch (state) {
                case JWebSocketClient.STATE_ON:
                    // 连接成功
                    result.put("state", "on");
                    mWXSDKInstance.fireGlobalEventCallback("onSocketStateChange", result);
                    break;
                case JWebSocketClient.STATE_OFF:
                    // 连接中断
                    result.put("state", "off");
                    mWXSDKInstance.fireGlobalEventCallback("onSocketStateChange", result);
                    break;
                default:
                    break;
            }
            onSocketStateChanged(intent);
        }
    }

    private void onSocketStateChanged(Intent intent)
	{

	}


}
