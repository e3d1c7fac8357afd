/*
 * Exercises SyLocationService under Robolectric against the loopback push server. setUp brings the
 * module online with an accepted token, then starts SyService and the location service by hand,
 * because Robolectric only records started services. Tests feed made-up AMap fixes straight into
 * the service's listener. They then read the uploadLocation frames the server kept, the
 * notifications posted and the services started. tearDown closes the socket and server so nothing
 * reaches the next test.
 */
package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wang.kuaidang.sy_express_service.PageHost.waitFor;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wang.kuaidang.express.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class SyLocationServiceTest {
    private static final String TOKEN = "token-1";
    private static final String UPLOAD = "server/DeliveryUser/uploadLocation";
    private PageHost host;
    private SyLocationService locationService;

    /** Starts the module, then the services it starts, as Android would. */
    @Before
    public void setUp() throws Exception {
        host = new PageHost(PageHost.freePort(), TOKEN);
        host.startMainService(TOKEN);
        // Waits until the socket is open and exactly one bind frame has arrived, so any later
        // frames come from the location service.
        waitFor(() -> host.module.isOpenServiceSync() && host.framesWith("bind_client_id") == 1);
        assertTrue(host.startedServices().contains(SyService.class.getName()));
        // Runs the recorded SyService start by hand; its start command must in turn ask for the
        // location service, which the next assertion checks.
        Robolectric.buildService(SyService.class).create().startCommand(0, 1);
        assertTrue(host.startedServices().contains(SyLocationService.class.getName()));
        locationService = Robolectric.buildService(SyLocationService.class).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Delivers the fix directly to the listener, as the AMap client would, then idles the main
     * looper so any work the listener posts runs before the test checks.
     */
    private void fix(double latitude, double longitude, int errorCode) {
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setErrorCode(errorCode);
        locationService.mLocationListener.onLocationChanged(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only upload frames are kept, in the order the server received them, and each is reduced to
     * its param object.
     */
    private List<JSONObject> uploads() {
        return host.server.received.stream().filter(frame -> frame.contains(UPLOAD))
                .map(frame -> JSONObject.parseObject(frame).getJSONObject("param")).collect(Collectors.toList());
    }

    private long permissionNotifications() {
        return host.notifications().stream().filter(n -> n.startsWith("缺少定位权限")).count();
    }

    @Test
    public void locationServiceRunsInTheForegroundWithAStartedClient() throws Exception {
        assertEquals("快当正在使用LBS位置服务", shadowOf(locationService).getLastForegroundNotification()
                .extras.getString(android.app.Notification.EXTRA_TITLE));
        waitFor(() -> locationService.mLocationClient.isStarted());
    }

    @Test
    public void fixesUploadChangedPositionsAndRestartTheMainService() throws Exception {
        fix(30.25, 120.15, 0);
        fix(30.26, 120.16, 0);
        // Repeats the second fix, so the test expects the unchanged position not to be uploaded
        // again.
        fix(30.26, 120.16, 0);

        waitFor(() -> uploads().size() == 2);
        // Sleeps after two uploads arrive so that a late third one would still be counted.
        Thread.sleep(300);
        List<JSONObject> uploads = uploads();
        assertEquals(2, uploads.size());
        // The first upload holds the first fix's latitude 30.25, and the second holds the second
        // fix's longitude 120.16.
        assertEquals(30.25, uploads.get(0).getDoubleValue("latitude"), 0);
        assertEquals(120.16, uploads.get(1).getDoubleValue("longitude"), 0);
        assertTrue(host.startedServices().contains(SyService.class.getName()));
    }

    @Test
    public void missingPermissionIsNotifiedOnceUntilAGoodFix() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Error code 12 is the missing-permission case in this test; the first such fix posts
        // exactly one notice.
        fix(0, 0, 12);
        assertEquals(1, permissionNotifications());

        // Clears all notifications so a repeat would be visible; a count of 0 after the second
        // failure shows the notice is not posted again.
        manager.cancelAll();
        fix(0, 0, 12);
        assertEquals(0, permissionNotifications());

        // A good fix with error code 0 in between re-arms the notice, so the next failure posts it
        // once more.
        fix(31.5, 121.5, 0);
        fix(0, 0, 12);
        assertEquals(1, permissionNotifications());
    }

    @Test
    public void weChatCallbackActivityStarts() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();

        // The WeChat callback Activity must have a window and must not finish itself during setup.
        assertTrue(activity.getWindow() != null && !activity.isFinishing());
    }
}
