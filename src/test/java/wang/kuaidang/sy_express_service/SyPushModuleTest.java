package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wang.kuaidang.sy_express_service.PageHost.events;
import static wang.kuaidang.sy_express_service.PageHost.waitFor;

import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyPushModuleTest {
    private static final String TOKEN = "token-1";
    private static final String ON = "onSocketStateChange {\"state\":\"on\"}";
    private static final String OFF = "onSocketStateChange {\"state\":\"off\"}";
    private PageHost host;

    @Before
    public void setUp() throws Exception {
        host = new PageHost(PageHost.freePort(), TOKEN);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * The callback answers "1" at once, but the open state and the on event arrive later through
     * the main looper, so both are polled.
     */
    private void startAndWaitOpen() throws InterruptedException {
        assertEquals("1", host.startMainService(TOKEN).getString("code"));
        waitFor(() -> host.module.isOpenServiceSync() && events().contains(ON));
    }

    private String status() {
        // isOpenService reports "1" while the socket is open and "0" once it is closed.
        return host.call(host.module::isOpenService).getString("code");
    }

    @Test
    public void startMainServiceBindsTheTokenAndStartsTheMainService() throws Exception {
        startAndWaitOpen();

        waitFor(() -> host.framesWith("\"route\":\"server/DeliveryUser/bind_client_id\"") == 1);
        assertEquals(1, host.framesWith("\"token\":\"" + TOKEN + "\""));
        // Starting asks the user for a battery-optimization exemption and starts SyService, both
        // recorded rather than run.
        assertTrue(host.startedActivities().contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        assertTrue(host.startedServices().contains(SyService.class.getName()));

        // A second start needs no token and answers "1" with the already-started message.
        JSONObject again = host.startMainService(null);
        assertEquals("1", again.getString("code"));
        assertEquals("已开启服务", again.getString("msg"));
    }

    @Test
    public void stopClosesForGoodAndStartWebSocketReopens() throws Exception {
        startAndWaitOpen();
        assertEquals("1", status());

        assertEquals("1", host.call(host.module::stopWebSocket).getString("code"));
        waitFor(() -> "0".equals(status()));
        assertFalse(host.module.isOpenServiceSync());
        waitFor(() -> events().contains(OFF));
        // Idles 45 seconds of looper time plus a real second, so any heartbeat reconnect would
        // have run by now. A bind count still at 1 shows that a stop is final.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        Thread.sleep(1000);
        assertEquals(1, host.framesWith("bind_client_id"));

        // startWebSocket reopens with the token kept from the first start, which yields a second
        // bind frame.
        assertEquals("1", host.call(host.module::startWebSocket).getString("code"));
        waitFor(() -> "1".equals(status()));
        waitFor(() -> host.framesWith("bind_client_id") == 2);
    }

    @Test
    public void sendSocketDataReachesTheServerOnlyWhileOpen() throws Exception {
        JSONObject data = JSONObject.parseObject("{\"route\":\"server/page/data\",\"param\":{\"n\":7}}");
        // Before any start there is no open socket, so sending answers "0".
        assertEquals("0", host.call(callback -> host.module.sendSocketData(data, callback)).getString("code"));

        startAndWaitOpen();
        assertEquals("1", host.call(callback -> host.module.sendSocketData(data, callback)).getString("code"));
        waitFor(() -> host.framesWith("server/page/data") == 1);
    }

    @Test
    public void onActivityDestroyUnbindsBothServicesAndTheReceiver() throws Exception {
        startAndWaitOpen();

        host.module.onActivityDestroy();

        // Both services bound by the module are unbound, and the socket-state receiver is no
        // longer registered.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(JWebSocketClient.SOCKET_CLIENT_STATE)));
    }

    @Test
    public void closeSocketReceiverStopsStateEvents() throws Exception {
        startAndWaitOpen();
        host.module.closeSocketReceiver();

        host.call(host.module::stopWebSocket);
        waitFor(() -> "0".equals(status()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With the receiver closed, the socket still closes, but no off event reaches the page.
        assertFalse(events().contains(OFF));
        host.module.onActivityDestroy();
    }

    @Test
    public void startMainServiceWithoutTokenOrActivityIsRefused() {
        // An empty token is refused with code "2".
        assertEquals("2", host.startMainService("").getString("code"));
        // From here on, unbinding throws IllegalArgumentException; the test expects
        // onActivityDestroy not to let it escape.
        shadowOf(host.app).setUnbindServiceShouldThrowIllegalArgument(true);
        host.module.onActivityDestroy();

        // A page instance whose Context is the Application rather than an Activity is refused with
        // code "3".
        host.module.mWXSDKInstance = new WXSDKInstance(host.app);
        assertEquals("3", host.startMainService(TOKEN).getString("code"));
    }

    @Test
    public void startWebSocketWithoutTokenOrBoundServiceAnswersZero() {
        // With no token stored, startWebSocket answers "0".
        assertEquals("0", host.call(host.module::startWebSocket).getString("code"));

        // With a token but no bound push service, it still answers "0" and starts SyService
        // instead.
        host.module.setToken(TOKEN);
        assertEquals("0", host.call(host.module::startWebSocket).getString("code"));
        assertTrue(host.startedServices().contains(SyService.class.getName()));
    }

    @Test
    public void openSettingOpensTheBatteryOptimizationSettings() {
        host.module.openSetting();

        // Exactly one Activity is started, and its action is the battery optimization settings
        // list.
        assertEquals(List.of(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), host.startedActivities());
    }
}
