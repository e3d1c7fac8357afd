/*
 * Keeps one WebSocket connection to a push server open in the background, turns incoming order and
 * notify messages into system notifications and audio broadcasts, and sends location updates and
 * message acknowledgements back. Commands arrive either as direct calls through the binder or as
 * broadcasts on ACTION, whose "func" extra mReceiver dispatches to the matching method.
 * initSocketClient builds the client, connects on a worker thread, schedules heartBeatRunnable
 * every 20 seconds and takes a partial wake lock. The heartbeat and the connectivity receiver both
 * call reconnectWs when the client is closed and isNeedReconnect is true. closeConnect reverses
 * all of this: it drops the client, clears the reconnect flag, cancels the heartbeat and releases
 * the wake lock.
 */
package wang.kuaidang.sy_express_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import dc.squareup.okhttp3.OkHttpClient;

import java.net.URI;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 功能：
 * 1.监听消息
 * 2.语音播报
 * 3.通知提示
 * 4.开启socket
 */
public class SyPushService extends Service {

    // 接收指令的动作
    public final static String ACTION = "SyExpress.SyPushService";
    private static final String TAG = "SyPushService";
    // 重连标识
    public Boolean isNeedReconnect = true;
    /**
     * Filled in onOpen from the "data" shared preferences and read by sendFeedbackMessage. It is
     * static, so it stays null until some connection has opened with a non-empty stored token.
     */
    public static String USER_TOKEN;
    /**
     * Default only; onCreate replaces it with the SY_PUSH_API_DOMAIN manifest meta-data value when
     * that value is non-null.
     */
    private String API_DOMAIN = "https://api.express-push.example/";
    /**
     * Default URI for initSocketClient, replaced in onCreate by SY_PUSH_WS_ROOT meta-data.
     * onCreate always runs before the binder or the command receiver can deliver a call, so the
     * override is in place before any client is built.
     */
    private String WS_ROOT = "wss://api.express-push.example:8282";
    private OkHttpClient okClient = new OkHttpClient();
    /**
     * Returned from onBind so that bound callers get this service instance and can call its public
     * methods directly.
     */
    private SyPushServiceBinder mBinder = new SyPushServiceBinder();
    // 通过JWebSocketClient推送消息
    public JWebSocketClient client;
    /**
     * Last coordinates actually sent. uploadLocation compares against them to skip repeats, and
     * both start at 0. Because they are static, they survive a restart of the service within the
     * same process.
     */
    private static double lastLatitude = 0;
    private static double lastLongitude = 0;
    /**
     * Dispatches on the "func" extra to the method of the same name. A missing extra arrives as
     * null, passes the empty-string check, matches no branch and is ignored, as is any unknown
     * name.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String func = intent.getStringExtra("func");

            if (!"".equals(func)) {
                Log.d(TAG, TAG + " 收到广播：" + func);
                if ("stopService".equals(func)) {
                    stopService();
                }
                else if ("initSocketClient".equals(func)) {
                    initSocketClient();
                }
                else if ("sendMsg".equals(func)) {
                    String msg = intent.getStringExtra("msg");
                    sendMsg(msg);
                }
                else if ("closeConnect".equals(func)) {
                    closeConnect();
                }
                else if ("setIsNeedReconnect".equals(func)) {
                    // The extra defaults to false, so a setIsNeedReconnect broadcast without
                    // "isbool" turns reconnection off.
                    Boolean isbool = intent.getBooleanExtra("isbool", false);
                    setIsNeedReconnect(isbool);
                }
                else if ("uploadLocation".equals(func)) {
                    // Missing coordinates default to 0, and uploadLocation treats a latitude of 0
                    // as no fix and sends nothing.
                    double latitude = intent.getDoubleExtra("latitude", 0);
                    double longitude = intent.getDoubleExtra("longitude", 0);
                    uploadLocation(latitude, longitude);
                }
            }
        }
    };
    /**
     * Created while the service is constructed, so the heartbeat runs on the main looper along
     * with the receivers.
     */
    private Handler mHandler = new Handler();
    //灰色保活
    private final static int GRAY_SERVICE_ID = 1001;
    /**
     * Runs once per HEART_BEAT_RATE and reposts itself at the end, so a single post from
     * initSocketClient keeps the chain going until removeCallbacks cancels it. Only a closed
     * client is reconnected, and only while isNeedReconnect is true. A null client is rebuilt
     * through initSocketClient whatever the flag says.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "心跳包检测websocket连接状态");
            if (client != null) {
                if (client.isClosed()) {
                    // 只有客户端关闭之后才能调用reconnect，否则会报错
                    if (isNeedReconnect) {
                        reconnectWs();
                    }
                }
            }
            else {
                //如果client已为空，重新初始化连接
                initSocketClient();
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };
    /**
     * 20 * 1000 = 20000 ms, so the connection is checked every 20 seconds, and the first check
     * comes 20 seconds after initSocketClient.
     */
    private static final long HEART_BEAT_RATE = 20 * 1000;

    /**
     * Taken by initSocketClient and released only by closeConnect, which also nulls it so that the
     * next initSocketClient can take a fresh one.
     */
    PowerManager.WakeLock wakeLock;//锁屏唤醒

    /**
     * Creates and acquires the lock only when none is held, so repeated connects never stack
     * locks. The partial lock keeps the CPU running with the screen off. It is acquired without a
     * timeout, so it stays held until closeConnect releases it.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Sends a fix only when a client exists, latitude is non-zero and the pair differs from the
     * last one sent. For example, with last (0,0), a call with (31.2, 121.5) is sent and stored,
     * and an identical second call is skipped. A call with (0, 121.5) is always skipped.
     */
    private void uploadLocation(double latitude,double longitude){
        Log.d(TAG, "uploadLocation: latitude->" + latitude);
        Log.d(TAG, "uploadLocation: longitude->" + longitude);
        Log.d(TAG, "uploadLocation: lastLatitude->" + lastLatitude);

        if(client != null && latitude != 0 && (latitude != lastLatitude || longitude != lastLongitude)){
            JSONObject sendData = new JSONObject();
            JSONObject dataParam = new JSONObject();
            dataParam.put("latitude", latitude);
            dataParam.put("longitude", longitude);
            sendData.put("param", dataParam);
            // The server dispatches on "route". The payload shape is {"param":{...},"route":...},
            // the same as the bind and reply messages.
            sendData.put("route", "server/DeliveryUser/uploadLocation");
            String sentStr = sendData.toString();
            Log.e(TAG, "sendData:" + sentStr);
            sendMsg(sentStr);
            // The last values change only after a send, so a fix dropped because the client was
            // null is still sent on the next identical call.
            lastLatitude = latitude;
            lastLongitude = longitude;
        }
    }

    /**
     * 与Activity之间通信的Binder类
     */
    public class SyPushServiceBinder extends Binder {
        /**
         * Lets a bound caller reach the running service instance, so calls made on it share the
         * service's client and state.
         */
        public SyPushService getService() {
            return SyPushService.this;
        }
    }


    /**
     * 绑定activity的时候会回调该方法
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return this.mBinder;
    }

    /**
     * RECEIVER_NOT_EXPORTED limits mReceiver to broadcasts coming from this app, filtered to the
     * ACTION string.
     */
    void registerBroadcast() {
        Log.d(TAG, "注册订单播报广播监听");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Service被启动的时候回调
     */
    @Override
    public void onCreate() {
        // Registers the command receiver, applies the meta-data overrides and registers the
        // network receiver. It never connects; a caller still has to invoke initSocketClient.
        Log.d(TAG, "onCreate");
        super.onCreate();
        registerBroadcast();

        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String strApiDomain = appInfo.metaData.getString("SY_PUSH_API_DOMAIN");

            // An override replaces a default only when it is non-null; a missing meta-data key
            // keeps the built-in default.
            if(strApiDomain != null && "" != strApiDomain){
                API_DOMAIN = strApiDomain;
            }

            String strWsRoot = appInfo.metaData.getString("SY_PUSH_WS_ROOT");

            if(strWsRoot != null && "" != strWsRoot){
                WS_ROOT = strWsRoot;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        registerNetworkReceiver();

    }

    /**
     * 每次启动服务的时候执行的相关操作
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service runs onCreate but does not open the socket until initSocketClient is called
        // again.
        Log.d(TAG, "onStartCommand");
        return START_STICKY;
    }

    /**
     * Service被关闭之前回调
     */
    @Override
    public void onDestroy() {
        // Unregisters both receivers that onCreate registered, then runs closeConnect so that the
        // heartbeat stops and the wake lock is released before the service goes away.
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mReceiver);
        unregisterReceiver(mNetworkReceiver);
        closeConnect();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * 断开连接并退出前台
     */
    public void stopService() {
        // Unlike onDestroy, this keeps both receivers registered and the service alive, so a later
        // initSocketClient command still works. closeConnect leaves isNeedReconnect false, though,
        // so automatic reconnects stay off until setIsNeedReconnect turns them back on.
        closeConnect();
        stopForeground(true);
    }

    /**
     * 初始化websocket连接
     */
    public void initSocketClient() {
        // The URI is parsed from WS_ROOT on every call, but a client is built, connected and given
        // a heartbeat and wake lock only when none exists yet.
        URI uri = URI.create(WS_ROOT);

        if (client == null) {
            client = new JWebSocketClient(uri) {
                // Each incoming message is answered with {"action":"ping"} before handleMessage
                // runs, so the server gets a reply even when the message leads to no other action.
                @Override
                public void onMessage(String message) {
                    Log.e(TAG, "收到的消息：" + message);
                    //每收到一条消息给服务端回一个心跳包
                    super.onMessage(message);
                    JSONObject sendData = new JSONObject();
                    sendData.put("action", "ping");
                    String sentStr = sendData.toString();
                    Log.e(TAG, "sendData:" + sentStr);
                    send(sentStr);
                    handleMessage(message);
                }

                // The connection is bound to the user only when a non-empty "userToken" is stored.
                // With no token the socket stays open, no bind_client_id request goes out and no
                // STATE_ON broadcast is sent.
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    super.onOpen(handshakedata);

                    SharedPreferences shared = SyPushService.this.getSharedPreferences("data", Context.MODE_PRIVATE);
                    String userToken = shared.getString("userToken", "");

                    if (!"".equals(userToken)) {
                        USER_TOKEN = userToken;
                        Log.e(TAG, "websocket连接成功");

                        Log.e(TAG, "userToken:" + userToken);

                        JSONObject sendData = new JSONObject();
                        JSONObject dataParam = new JSONObject();
                        dataParam.put("token", userToken);
                        sendData.put("param", dataParam);
                        // The server answers this request with a message of type bind_client_id,
                        // which handleMessage turns into the "service online" audio prompt.
                        sendData.put("route", "server/DeliveryUser/bind_client_id");

                        String sentStr = sendData.toString();

                        Log.e(TAG, "sendData:" + sentStr);
                        send(sentStr);

                        //广播websocket连接成功
                        Intent intent = new Intent();
                        intent.setAction(JWebSocketClient.SOCKET_CLIENT_STATE);
                        intent.putExtra(JWebSocketClient.SOCKET_CLIENT_STATE, JWebSocketClient.STATE_ON);
                        sendBroadcast(intent);
                    }

                }

                // Every error is reported to listeners as STATE_OFF. Recovery is left to the
                // heartbeat or the network receiver, which act once the client reports itself
                // closed.
                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "onError:" + ex.getMessage());
                    super.onError(ex);

                    //广播websocket连接失败
                    Intent intent = new Intent();
                    intent.setAction(JWebSocketClient.SOCKET_CLIENT_STATE);
                    intent.putExtra(JWebSocketClient.SOCKET_CLIENT_STATE, JWebSocketClient.STATE_OFF);
                    sendBroadcast(intent);
                }

                @Override
                public void send(String text) {
                    Log.e(TAG, "send:" + text);
                    super.send(text);
                }

                // Codes 404 and 1001 are handled as final. The client is dropped and the heartbeat
                // is cancelled, so nothing reconnects on its own, and 1001 also plays the
                // account-error prompt. For any other code the client is kept, so the next
                // heartbeat sees it closed and calls reconnectWs.
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e(TAG, "onClose->code:" + code);
                    Log.e(TAG, "onClose->reason:" + reason);
                    Log.e(TAG, "onClose->remote:" + remote);

                    if (code == 404 || code == 1001) {
                        client = null;
                        mHandler.removeCallbacks(heartBeatRunnable);

                        if(code == 1001){
                            Intent intent = new Intent();
                            intent.setAction(SyAudioService.ACTION);
                            String content = "服务已断开，账户信息异常";
                            String src = "accout_error.mp3";
                            intent.putExtra("AudioText", content);
                            intent.putExtra("AudioSrc", src);
                            SyPushService.this.sendBroadcast(intent);
                        }
                    }

                    // A STATE_OFF broadcast follows every close, whatever the code, after the
                    // client field has been updated.
                    super.onClose(code, reason, remote);

                    //广播websocket连接关闭
                    Intent intent = new Intent();
                    intent.setAction(JWebSocketClient.SOCKET_CLIENT_STATE);
                    intent.putExtra(JWebSocketClient.SOCKET_CLIENT_STATE, JWebSocketClient.STATE_OFF);
                    SyPushService.this.sendBroadcast(intent);
                }
            };

            // Connecting runs on a worker thread, so initSocketClient returns at once. The first
            // heartbeat check comes 20 seconds later.
            connect();
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);

            // 防止锁屏后socket断开
            acquireWakeLock();
        }
    }

    /**
     * 根据后端消息类型处理消息
     *
     * @param message
     */
    private void handleMessage(String message) {
        // Expects a JSON object with "type", optional "data", "audio_num" and "msg_id". A message
        // with no type skips the switch but can still be acknowledged through msg_id.
        JSONObject jsonData = JSONObject.parseObject(message);
        String msgType = jsonData.getString("type");

        if (msgType != "onConnect" && msgType != null) {
            JSONObject msgData = jsonData.getJSONObject("data");

            switch (msgType) {
                case "notify":
                    String title = "消息通知";
                    // The notify type shows the whole raw message text as the notification body.
                    checkLockAndShowNotification(title, message);
                    break;
                case "bind_client_id":
                    Intent intent = new Intent();
                    intent.setAction(SyAudioService.ACTION);
                    String content = "服务连接成功";
                    String src = "service_online.mp3";
                    intent.putExtra("AudioText", content);
                    intent.putExtra("AudioSrc", src);
                    SyPushService.this.sendBroadcast(intent);
                    Log.d(TAG, "发送广播");
                    break;
                case "order":
                    String audio = msgData.getString("audio");
                    String orderNotice = msgData.getString("content");
                    // audio_num is read from the top level, not from "data". A missing value gives
                    // 0, which takes the single-broadcast branch, so the alert still plays once.
                    int audioNum = jsonData.getIntValue("audio_num");

                    if (orderNotice != null && !orderNotice.equals("")) {
                        checkLockAndShowNotification("订单通知", orderNotice);
                    }

                    // A non-empty audio file takes precedence over spoken text. For example, audio
                    // "a.mp3", audio_num 3 and content "x" give one notification and three
                    // AudioSrc broadcasts. The break leaves the switch, not the method, so the
                    // text branch is skipped but msg_id feedback still runs.
                    if (audio != null && !audio.equals("")) {
                        Log.d(TAG, "发送广播 start");
                        if (audioNum > 1) {
                            Intent audioIntent = new Intent();
                            audioIntent.setAction(SyAudioService.ACTION);
                            audioIntent.putExtra("AudioText", "");
                            audioIntent.putExtra("AudioSrc", audio);
                            for (int i = 0; i < audioNum; i++) {
                                SyPushService.this.sendBroadcast(audioIntent);
                            }
                        } else {
                            Intent audioIntent = new Intent();
                            audioIntent.setAction(SyAudioService.ACTION);
                            audioIntent.putExtra("AudioText", "");
                            audioIntent.putExtra("AudioSrc", audio);
                            SyPushService.this.sendBroadcast(audioIntent);
                        }
                        Log.d(TAG, "发送广播 end");
                        break;
                    }

                    // Reached only when no audio file is given. The notice text is sent as
                    // AudioText, once per audio_num, or once when audio_num is 1 or less.
                    if (orderNotice != null && !orderNotice.equals("")) {
                        Log.d(TAG, "发送广播 start");
                        if (audioNum > 1) {
                            Intent audioIntent = new Intent();
                            audioIntent.setAction(SyAudioService.ACTION);
                            audioIntent.putExtra("AudioText", orderNotice);
                            audioIntent.putExtra("AudioSrc", "");
                            for (int i = 0; i < audioNum; i++) {
                                SyPushService.this.sendBroadcast(audioIntent);
                            }
                        } else {
                            Intent audioIntent = new Intent();
                            audioIntent.setAction(SyAudioService.ACTION);
                            audioIntent.putExtra("AudioText", orderNotice);
                            audioIntent.putExtra("AudioSrc", "");
                            SyPushService.this.sendBroadcast(audioIntent);
                        }
                        Log.d(TAG, "发送广播 end");
                    }
            }
        }

        // Every message with a positive msg_id is acknowledged, whatever its type. A missing id
        // gives 0 and sends nothing.
        int msgId = jsonData.getIntValue("msg_id");
        if (msgId > 0) {
            sendFeedbackMessage(msgId);
        }
    }

    /**
     * 发送反馈消息
     *
     * @param msgId
     */
    private void sendFeedbackMessage(Integer msgId) {
        // The acknowledgement carries the token captured at the last successful open, so before
        // any open it is sent with a null token.
        JSONObject dataParam = new JSONObject();
        dataParam.put("token", USER_TOKEN);
        dataParam.put("msg_id", msgId);

        JSONObject sendData = new JSONObject();
        sendData.put("route", "server/cater_push_order/reply");
        sendData.put("param", dataParam);

        String sentStr = sendData.toString();

        Log.e(TAG, "sendData:" + sentStr);
        sendMsg(sentStr);
    }

    /**
     * 开启连接
     */
    private void connect() {
        // connectBlocking waits for the handshake, so it runs off the caller's thread. An already
        // open client is left alone. A fresh client connects, and a closing or closed one calls
        // reconnect.
        new Thread() {
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    if (!client.isOpen()) {
                        //尚未连接
                        if (client.getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                            try {
                                client.connectBlocking();
                            } catch (IllegalStateException ex) {
                                // 当对象已打开并尝试再次连接时，将抛出
                            }
                        } else if (client.getReadyState().equals(ReadyState.CLOSING) || client.getReadyState().equals(ReadyState.CLOSED)) {
                            //连接正在关闭或已关闭
                            client.reconnect();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Does nothing when there is no client. Otherwise it loops without sleeping while the state is
     * NOT_YET_CONNECTED, then sends. Any exception from send, such as one for a closed socket, is
     * logged and the message is lost.
     */
    public void sendMsg(String msg) {
        try {
            if (null != client) {
                Log.e(TAG, "准备发送的消息：" + msg);

                while (client.getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                    Log.e(TAG, "连接中···请稍后");
                }
                Log.e(TAG, "开始发送的消息：" + msg);
                client.send(msg);
            }
        } catch (Exception ex) {
            Log.e(TAG, "发送消息报错了");
            ex.printStackTrace();
        }
    }


    /**
     * 断开连接
     */
    public void closeConnect() {
        // The finally block nulls the client even when close throws, so initSocketClient can
        // always build a new one afterwards. Reconnection is switched off, the heartbeat is
        // removed and the wake lock is released in the same step.
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }

        isNeedReconnect = false;
        mHandler.removeCallbacks(heartBeatRunnable);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }


//----------------------------------------------消息通知--------------------------------------------------------
    /**
     * 以通知的方式展示消息
     *
     * @param contentText
     * @param contentInfo
     */
    private void checkLockAndShowNotification(String contentText, String contentInfo) {
        // Passes straight through: contentText becomes the title and contentInfo the body.
        sendNotification(contentText, contentInfo);
    }

    /**
     * 接受消息以通知的方式发出
     */
    private void sendNotification(String contentText, String contentInfo) {
        // API 19 to 25 use the platform builder with the fixed title "消息通知" and id 1, so each new
        // notification replaces the previous one. API 26 and above post to high-importance channel
        // "1001" with contentText as the title. API 18 and below show nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            String pkgName = getPackageName();
            intent.setClassName(pkgName, "io.dcloud.PandoraEntry");
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder nb = new Notification
                    .Builder(SyPushService.this)
                    .setContentTitle("消息通知")
                    .setContentText(contentInfo)
                    .setSmallIcon(R.raw.push)
                    .setTicker(contentInfo)
                    .setContentIntent(
                            PendingIntent.getActivity(
                                    SyPushService.this,
                                    0,
                                    intent,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                            )
                    )
                    .setPriority(Notification.PRIORITY_DEFAULT);//设置该通知优先级
            nm.notify(1,  nb.build());
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Intent intent = new Intent();
            String pkgName = getPackageName();
            intent.setClassName(pkgName, "io.dcloud.PandoraEntry");
            // Tapping the notification opens the activity class named in the intent, inside this
            // app's own package.
            PendingIntent pIntent = PendingIntent.getActivity(SyPushService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
            NotificationChannel channel = new NotificationChannel("1001", "消息通知", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(SyPushService.this, "1001")
                    .setAutoCancel(true)
                    .setSmallIcon(R.raw.push)
                    .setContentTitle(contentText)
                    .setContentText(contentInfo)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pIntent)
                    .build();

            // The current time cast to int serves as the id, so notifications posted in different
            // milliseconds appear side by side instead of replacing one another.
            notificationManager.notify((int) System.currentTimeMillis(), notification);
        }
    }

    //----------------------------------------------心跳检测--------------------------------------------------------
    public void setIsNeedReconnect(Boolean isNeedReconnect) {
        // This is the only way to turn reconnection back on after closeConnect has cleared the
        // flag. The heartbeat and the network receiver read the flag before calling reconnectWs.
        this.isNeedReconnect = isNeedReconnect;
    }

    /**
     * 开启重连
     */
    private void reconnectWs() {
        // Waits 500 ms, then works on a snapshot of the client. If closeConnect has dropped it in
        // the meantime, nothing happens. Calls from the heartbeat and from the network receiver
        // can each start a thread of their own.
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "准备重连");
                    Thread.sleep(500);
                    Log.e(TAG, "开启重连");
                    JWebSocketClient client = SyPushService.this.client;
                    if (client == null) {
                        return;
                    }
                    if (client.getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                        try {
                            client.connectBlocking();
                        } catch (IllegalStateException ex) {
                            //Thrown when the state of the object doesn't allow the operation
                        }
                    } else if (client.getReadyState().equals(ReadyState.CLOSING) || client.getReadyState().equals(ReadyState.CLOSED)) {
                        client.reconnectBlocking();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //-------------------------------------------网络状态广播监听---------------------------------------------------------
    //网络状态广播监听
    void registerNetworkReceiver() {
        // The receiver field is set while the service is constructed, so it already exists here
        // even though it is declared further down.
        Log.d(TAG, "注册网络状态监听");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
    }

    /**
     * A change to mobile or Wi-Fi reconnects a closed client while reconnection is enabled.
     * Ethernet, other network types and losing the network are only logged. Unlike the heartbeat,
     * this receiver never builds a client when none exists.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "网络状态变化:" + action);

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isAvailable()) { // connected to the internet
                    int i = activeNetwork.getType();

                    Log.d(TAG, "网络变化：" + i + "--" + activeNetwork.getTypeName());

                    switch (i) {
                        case ConnectivityManager.TYPE_MOBILE:
                            Log.d(TAG, "当前网络：移动网络");
                            if(client != null){
                                Log.d(TAG, "client已初始化");
                                if (client.isClosed()) {
                                    Log.d(TAG, "client已关闭");
                                    // 只有客户端关闭之后才能调用reconnect，否则会报错
                                    if (isNeedReconnect) {
                                        reconnectWs();
                                    }
                                }
                            }
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            Log.d(TAG, "当前网络：wifi网络");
                            if(client != null){
                                Log.d(TAG, "client已初始化");
                                if (client.isClosed()) {
                                    Log.d(TAG, "client已关闭");
                                    // 只有客户端关闭之后才能调用reconnect，否则会报错
                                    if (isNeedReconnect) {
                                        reconnectWs();
                                    }
                                }
                            }
                            break;
                        case ConnectivityManager.TYPE_ETHERNET:
                            Log.d(TAG, "当前网络：网线连接");
                            break;
                        default:
                            break;
                    }
                } else {
                    // not connected to the internet
                    Log.d(TAG, "client->" + client);
                    Log.d(TAG, "当前网络：无网络");
                }
            }
        }
    };


    //--------------------------灰色保活辅助服务---------------------------
    public static class GrayInnerService extends Service {
        /**
         * Below API 26 it enters the foreground with an empty notification under GRAY_SERVICE_ID
         * and leaves it at once. On every API level it then stops itself.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startForeground(GRAY_SERVICE_ID, new Notification());
            }
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Returns null, so this helper service cannot be bound.
            return null;
        }
    }
}
