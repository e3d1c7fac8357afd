/*
 * Checks SyPushService and SyAudioService end to end: a real WebSocket client in the push service
 * talks to the loopback PushServer. Pushed frames lead to replies, notifications and audio, while
 * command broadcasts open, close and send over the socket. Playback is read from SyAudioService's
 * log lines and from the sources handed to the shadowed MediaPlayer. Each of those sources reports
 * a 500 ms length unless the provider is replaced. Timed work such as queued playback, heartbeats
 * and reconnects is driven by idling the main looper, followed by a real sleep, because the socket
 * runs on its own threads. Each test builds its own PageHost, which tearDown then stops.
 */
package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wang.kuaidang.sy_express_service.PageHost.events;
import static wang.kuaidang.sy_express_service.PageHost.logs;
import static wang.kuaidang.sy_express_service.PageHost.waitFor;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SyPushServiceTest {
    private static final String TOKEN = "token-1";
    private static final String BIND = "server/DeliveryUser/bind_client_id";
    private PageHost host;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Starts the module with the token against a server that accepts only TOKEN. */
    private void start(String token) throws Exception {
        // Waits only for the single bind frame. The server answers that frame for TOKEN alone and
        // refuses any other token by closing with code 1001.
        host = new PageHost(PageHost.freePort(), TOKEN);
        host.startMainService(token);
        waitFor(() -> host.framesWith(BIND) == 1);
    }

    private static long playedAsset(String name) {
        // Matches the whole log line, so each asset name is counted separately from the others.
        return logs("SyAudioService").stream().filter(("播放文件：audio/" + name)::equals).count();
    }

    private static void advance(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The real second lets socket-thread work triggered during the idled time arrive before
        // the test checks.
        Thread.sleep(1000);
    }

    /** The server drops the connection with a plain close. */
    private void drop() throws InterruptedException {
        // A plain close, unlike the 1001 refusal, is the kind of drop the tests below expect to be
        // reconnected.
        host.server.getConnections().forEach(connection -> connection.close());
        waitFor(() -> host.pushService.client.isClosed());
    }

    private static Intent announcement(String extra, String value) {
        return new Intent(SyAudioService.ACTION).putExtra(extra, value);
    }

    private static Intent command(String func) {
        return new Intent(SyPushService.ACTION).putExtra("func", func);
    }

    @Test
    public void boundClientPlaysServiceOnlineAndPingsEveryFrame() throws Exception {
        start(TOKEN);

        // Once bound, the online sound plays once, and at least one ping frame is sent; the server
        // never answers pings.
        waitFor(() -> playedAsset("service_online.mp3") == 1);
        waitFor(() -> host.framesWith("{\"action\":\"ping\"}") == 1);
    }

    @Test
    public void orderNotifiesRepliesAndPlaysItsAudioAudioNumTimesInTurn() throws Exception {
        start(TOKEN);
        waitFor(() -> playedAsset("service_online.mp3") == 1);
        // Lets the 500 ms online sound finish so the order's audio starts on an idle player.
        advance(600);

        // audio_num 2 asks for the order sound twice in a row; push returns the msg_id that the
        // reply must echo.
        int msgId = host.server.push(TOKEN, JSONObject.parseObject(
                "{\"type\":\"order\",\"audio_num\":2,\"data\":{\"audio\":\"new_order.mp3\",\"content\":\"新订单\"}}"));

        waitFor(() -> host.framesWith("server/cater_push_order/reply") == 1);
        JSONObject reply = host.server.received.stream().map(JSONObject::parseObject)
                .filter(frame -> "server/cater_push_order/reply".equals(frame.getString("route")))
                .findFirst().get().getJSONObject("param");
        // The reply carries the pushed msg_id and the token the client bound with.
        assertEquals(msgId, reply.getIntValue("msg_id"));
        assertEquals(TOKEN, reply.getString("token"));
        waitFor(() -> playedAsset("new_order.mp3") == 1);
        assertTrue(host.notifications().contains("订单通知: 新订单"));
        // Each play lasts 500 ms: after 200 ms only the first play is logged, and after another
        // 400 ms, 600 ms in all, the second play has started.
        advance(200);
        assertEquals(1, playedAsset("new_order.mp3"));
        advance(400);
        assertEquals(2, playedAsset("new_order.mp3"));
    }

    @Test
    public void orderWithoutAudioSpeaksItsContentThenAnEmptyAnnouncementFallsBack() throws Exception {
        start(TOKEN);
        waitFor(() -> playedAsset("service_online.mp3") == 1);
        advance(600);

        host.server.push(TOKEN, JSONObject.parseObject("{\"type\":\"order\",\"data\":{\"content\":\"新订单\"}}"));
        // Without an audio file, the content is spoken: the test expects a text_to_audio URL on
        // SY_PUSH_API_DOMAIN with the URL-encoded content as its text parameter.
        DataSource spoken = DataSource.toDataSource(
                PageHost.metaData().getString("SY_PUSH_API_DOMAIN") + "api/baidu_aip_speech/text_to_audio?text=%E6%96%B0%E8%AE%A2%E5%8D%95");
        waitFor(() -> host.played.contains(spoken));
        // An announcement with neither AudioSrc nor AudioText is queued behind the speech. Nothing
        // new plays at once, and 600 ms later it falls back to new_order.mp3.
        host.app.sendBroadcast(new Intent(SyAudioService.ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, playedAsset("new_order.mp3"));
        advance(600);
        assertEquals(1, playedAsset("new_order.mp3"));
    }

    @Test
    public void announcementsThatCannotPlayLetTheQueueGoOn() throws Exception {
        host = new PageHost(PageHost.freePort(), TOKEN);

        // An asset that cannot be found must not stall the queue, so the next announcement still
        // plays.
        host.app.sendBroadcast(announcement("AudioSrc", "missing.mp3"));
        host.app.sendBroadcast(announcement("AudioSrc", "new_order.mp3"));
        waitFor(() -> playedAsset("new_order.mp3") == 1);
        advance(600);

        // From here on every source fails 100 ms in with an IO error. Once the spoken text fails,
        // the queued asset plays within 200 ms, making two plays in all.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(500, 0);
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        host.app.sendBroadcast(announcement("AudioText", "新订单"));
        host.app.sendBroadcast(announcement("AudioSrc", "new_order.mp3"));
        advance(200);
        assertEquals(2, playedAsset("new_order.mp3"));
    }

    @Test
    public void notifyFramePostsAMessageNotification() throws Exception {
        start(TOKEN);

        host.server.push(TOKEN, JSONObject.parseObject("{\"type\":\"notify\",\"data\":{}}"));

        // A notify frame becomes a message notification whose text holds the frame's JSON.
        waitFor(() -> host.notifications().stream().anyMatch(n -> n.startsWith("消息通知: ") && n.contains("\"type\":\"notify\"")));
    }

    @Test
    public void accountErrorCloseDropsTheClientForGood() throws Exception {
        // Binds with a token the server refuses, which makes it close the socket with code 1001.
        start("unknown-token");

        waitFor(() -> playedAsset("accout_error.mp3") == 1);
        waitFor(() -> events().contains("onSocketStateChange {\"state\":\"off\"}"));
        // After that refusal the client is dropped, and 45 s of heartbeat time bring no second
        // bind.
        assertNull(host.pushService.client);
        advance(45_000);
        assertEquals(1, host.framesWith(BIND));
    }

    @Test
    public void heartbeatReconnectsAPlainDropUnlessReconnectIsCleared() throws Exception {
        start(TOKEN);

        drop();
        // After a plain drop, 20 s of looper time is enough for the heartbeat to reconnect and
        // bind again.
        advance(20_000);
        waitFor(() -> host.framesWith(BIND) == 2);

        // setIsNeedReconnect with isbool false turns reconnecting off, so the next drop stays down
        // through 45 s.
        host.app.sendBroadcast(command("setIsNeedReconnect").putExtra("isbool", false));
        waitFor(() -> !host.pushService.isNeedReconnect);
        drop();
        advance(45_000);
        assertEquals(2, host.framesWith(BIND));

        // sendMsg on a dropped client must return within 5 s. It runs on a daemon thread so a hang
        // cannot keep the test JVM alive.
        Thread sender = new Thread(() -> host.pushService.sendMsg("{\"route\":\"server/test/late\"}"));
        sender.setDaemon(true);
        sender.start();
        sender.join(5000);
        assertFalse(sender.isAlive());
    }

    @Test
    public void networkChangeReconnectsAPlainDrop() throws Exception {
        start(TOKEN);

        drop();
        // A connectivity broadcast reconnects a dropped client at once, without waiting for the
        // heartbeat.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> host.framesWith(BIND) == 2);

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from every thread while a connectivity change races a
        // closeConnect command, then restores the old handler. The race must throw nothing and
        // must not reconnect.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        drop();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.app.sendBroadcast(command("closeConnect"));
        advance(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);
        assertEquals(2, host.framesWith(BIND));
    }

    @Test
    public void commandBroadcastsSendCloseAndOpen() throws Exception {
        start(TOKEN);

        host.app.sendBroadcast(command("sendMsg").putExtra("msg", "{\"route\":\"server/test/command\"}"));
        waitFor(() -> host.framesWith("server/test/command") == 1);

        host.app.sendBroadcast(command("closeConnect"));
        waitFor(() -> host.pushService.client == null && host.server.getConnections().isEmpty());
        // closeConnect releases the wake lock, initSocketClient reconnects and takes it again, and
        // stopService closes the socket and releases it.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        host.app.sendBroadcast(command("initSocketClient"));
        waitFor(() -> host.framesWith(BIND) == 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        host.app.sendBroadcast(command("stopService"));
        waitFor(() -> host.pushService.client == null && host.server.getConnections().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
