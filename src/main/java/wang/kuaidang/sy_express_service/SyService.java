/*
 * Runs as a started Service that, on each start command, starts SyLocationService when it is not
 * running. Binding is not offered, since onBind returns null.
 */
package wang.kuaidang.sy_express_service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 主服务：每次启动时检查定位服务，未运行则启动
 */
public class SyService extends Service {

    private static final String TAG = "SyService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "检查定位服务");
        Intent locationIntent = new Intent(this, SyLocationService.class);
        // The class name comes from the component of the explicit intent built just above, so it
        // is the SyLocationService class name.
        if (!SyLocationService.isServiceRunning(this, locationIntent.getComponent().getClassName())) {
            Log.e(TAG, "定位服务未运行");
            startService(locationIntent);
        }
        // START_STICKY asks Android to recreate the service after the system kills it, and the
        // recreated service repeats this check.
        return START_STICKY;
    }
}
