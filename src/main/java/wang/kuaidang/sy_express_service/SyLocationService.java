/*
 * Foreground service that keeps periodic AMap location updates running and forwards each
 * successful fix to the app as a broadcast. onCreate fills the shared option object and creates
 * the location client. onStartCommand puts the service in the foreground with a persistent
 * notification and restarts locating. Each successful fix is broadcast with action
 * SyPushService.ACTION and func "uploadLocation", and SyService is then started if it is not found
 * running. A missing-permission failure raises a user notification once, and the next successful
 * fix allows it again. onDestroy stops and tears down the client.
 */
package wang.kuaidang.sy_express_service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.List;

public class SyLocationService extends Service {

    private static final String TAG = "SyLocationService";
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
    //声明mLocationClient对象，定位服务
    public AMapLocationClient mLocationClient = null;
    private static final int GRAY_SERVICE_ID = 1001;
    private static final String NOTIFICATION_CHANNEL_NAME = "Location";
    private NotificationManager notificationManager = null;
    /**
     * Becomes true once buildNotification has created its channel, so the channel is created only
     * on the first call per service instance.
     */
    boolean isCreateChannel = false;
    /**
     * True after the missing-permission notice has been shown, so repeated failed fixes do not
     * post it again until handleLocation clears the flag.
     */
    boolean isNotificationLocationAuthority = false;
    /**
     * 35 * 1000 = 35000 ms; used both as the location interval and as the heartbeat repost delay.
     */
    private static final long HEART_BEAT_RATE = 35 * 1000;
    private SyLocationServiceBinder mBinder = new SyLocationServiceBinder();

    public class SyLocationServiceBinder extends Binder {
        public SyLocationService getService() {
            return SyLocationService.this;
        }
    }

    //声明定位回调监听器
    AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Only LOCATION_SUCCESS results are forwarded; every other code is logged, and the
            // permission failure also notifies the user once.
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    handleLocation(amapLocation);
                     Log.d(TAG,"定位成功");
                } else {
                        if (amapLocation.getErrorCode() == AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION && !isNotificationLocationAuthority) {
                            isNotificationLocationAuthority = true;
                            sendNotification("缺少定位权限", "请开启手机->位置服务，可能应用无后台定位权限，请勿长时间后台运行");
                        }
                        //定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息，详见错误码表。
                        Log.e("AmapError", "location Error, ErrCode:"
                                + amapLocation.getErrorCode() + ", errInfo:"
                                + amapLocation.getErrorInfo());
                }
            }

        }
    };

    /**
     * Bound to the thread that constructs the service; heartBeatRunnable uses it to reschedule
     * itself.
     */
    private Handler mHandler = new Handler();
    @Override
    public void onCreate() {
        initLocation();
        Log.e(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command; the same id means the foreground notification is replaced
        // rather than stacked.
        startForeground(GRAY_SERVICE_ID, buildNotification());
        startLocation();
        Log.e(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Scans up to 1000 running services for an exact match on the fully qualified class name. An
     * empty or null name returns false without querying. For example, handleLocation passes the
     * class name from the ComponentName of an explicit SyService intent.
     */
    public static boolean isServiceRunning(Context context, String ServiceName) {
        if (TextUtils.isEmpty(ServiceName)) {
            return false;
        }
        // 获取活动管理者
        ActivityManager myManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // 通过活动管理器，获取运行的服务信息的集合，返回值是最大的可返回数
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(1000);
        // 遍历筛选
        for (int i = 0; i < runningService.size(); i++) {
            // 获取正在运行的服务的类名
            String name = runningService.get(i).service.getClassName();
            // 判断服务是否存在，存在则返回true
            if (name.equals(ServiceName)) {
                Log.i(TAG, "服务正在运行：" + runningService.get(i).service.getClassName());
                return true;
            }
        }
        Log.i(TAG, "服务未运行：" + ServiceName);
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        destroyLocation();
        stopForeground(true);//设置为true时系统会清除通知栏中服务自己的通知
    }

    /**
     * 启动定位
     */
    private void startLocation() {
        // Rebuilds the client if destroyLocation cleared it. Stopping before starting means each
        // start command restarts updates with the option just applied.
        if (mLocationClient == null) {
            initLocation();
        }
        // 设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        // 停止定位
        mLocationClient.stopLocation();
        // 启动定位
        mLocationClient.startLocation();
        // 在 service onDestroy() 方法里执行 locationClient.unRegisterLocationListener(locationListener);销毁定位。
    }


    /**
     * Posts notification id 3, which opens io.dcloud.PandoraEntry by class name. Versions above
     * JELLY_BEAN_MR2 and below O use the plain builder. O and later first create channel "3",
     * because channels are required there. API 18 and lower post nothing. Since the id is fixed, a
     * later call replaces the earlier notice.
     */
    private void sendNotification(String contentTitle, String contentText) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent m_intent = new Intent();
            m_intent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
            NotificationManager nm = (NotificationManager) getSystemService(
                    NOTIFICATION_SERVICE);
            Notification.Builder b = new Notification.Builder(this)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.raw.push)
                    .setTicker(contentText)
                    .setContentIntent(PendingIntent.getActivity(this, 0, m_intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setPriority(Notification.PRIORITY_DEFAULT);
            nm.notify(3, b.build());
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Intent resultIntent = new Intent();
            resultIntent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "3";
            String channelName = "定位通知";
            // Creating a channel with an existing id does not add a second one, so repeating this
            // on every call leaves a single channel "3".
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.raw.push)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(resultPendingIntent)
                    .build();
            notificationManager.notify(3, notification);
        }
    }

    /**
     * setPackage limits the broadcast to this app; receivers read func plus latitude and longitude
     * as doubles. Each fix then checks SyService by class name and starts it if it is not running.
     * Clearing the flag lets a later permission failure notify again.
     */
    public void handleLocation(AMapLocation location) {
        Context context = getApplicationContext();
        Intent intent = new Intent();
        intent.setAction(SyPushService.ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("func", "uploadLocation");
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        context.sendBroadcast(intent);
        Log.d(TAG, "检查main服务");
        Intent serviceIntent = new Intent(SyLocationService.this, SyService.class);
        if (!SyLocationService.isServiceRunning(SyLocationService.this.getApplicationContext(), serviceIntent.getComponent().getClassName())
        ) {
            Log.e(TAG, "main服务未运行");
            startService(serviceIntent);
        }
        isNotificationLocationAuthority = false;
    }

    /**
     * 初始化定位
     */
    public void initLocation() {
        //初始化定位参数
        //设置定位场景为出行
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
        //设置此次定位是否需要地址数据
        mLocationOption.setNeedAddress(false);
        //设置是否允许模拟位置,默认为false，不允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒,默认为2000ms，最低1000ms。
        mLocationOption.setInterval(HEART_BEAT_RATE);
        // Lets the client return cached results as well as fresh ones.
        mLocationOption.setLocationCacheEnable(true);
        //初始化定位

        if (mLocationClient == null) {
            // The client is created once. Later calls only rewrite values on the shared option
            // object, which reaches the client through startLocation.
            mLocationClient = new AMapLocationClient(getApplicationContext());
            mLocationClient.setLocationListener(mLocationListener);
        }// 设置定位回调监听
        // 在 service onDestroy() 方法里执行 locationClient.unRegisterLocationListener(locationListener);销毁定位。
    }

    /**
     * Teardown order: disable background location, stop, unregister the listener, destroy. Nulling
     * the client lets startLocation and the heartbeat recognise that it must be rebuilt.
     */
    private void destroyLocation() {
        if (null != mLocationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            mLocationClient.disableBackgroundLocation(true);
            mLocationClient.stopLocation();
            mLocationClient.unRegisterLocationListener(mLocationListener);
            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;
        }
    }


    /**
     * Each run rebuilds the client if it has been cleared and reposts itself after 35000 ms, so
     * once posted it repeats until it is removed from mHandler.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "心跳包检测定位任务状态");
            if (mLocationClient == null) {
                // 初始化定位
                initLocation();
            }
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    /**
     * Builds the persistent foreground notification that opens io.dcloud.PandoraEntry. On O and
     * later it uses channel id package name plus "001", so package wang.kuaidang.express gives
     * wang.kuaidang.express001.
     */
    private Notification buildNotification() {
        Notification.Builder builder = null;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = getPackageName() + "001";
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }

        Intent m_intent = new Intent();
        m_intent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
        PendingIntent m_pendingIntent = PendingIntent.getActivity(this, 0, m_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.raw.push)
                .setContentTitle("快当正在使用LBS位置服务")
                .setContentText("如您不需要，可退出软件")
                .setContentIntent(m_pendingIntent)
                .setWhen(System.currentTimeMillis());
        // build() is only available from JELLY_BEAN; older versions fall back to
        // getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }

    /**
     * 开启定时任务
     */
    public void startAlarm() {
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        int anHour = 20 * 60 * 1000;
        long triggerAtTime = System.currentTimeMillis() + anHour;
        Intent i = new Intent(this, SyLocationService.class);
        PendingIntent pIntent = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, pIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pIntent);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pIntent);
        }
    }

    /**
     * Below O it enters the foreground with an empty Notification under GRAY_SERVICE_ID, then
     * leaves the foreground, removing that notification, and stops itself; on O and later it only
     * stops itself.
     */
    public static class GrayInnerService extends Service {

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
            return null;
        }
    }
}
