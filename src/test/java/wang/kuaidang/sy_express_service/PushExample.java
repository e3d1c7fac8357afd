package wang.kuaidang.sy_express_service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the uni-app page's part, and no more, against the push server stand-in on the
 * port that the manifest's SY_PUSH_WS_ROOT names, which accepts the token "demo-token".
 * Run: mvn test -Dtest=PushExample [-Dtoken=your-token]
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    private int eventsShown;

    @Test
    public void run() throws Exception {
        String token = System.getProperty("token", "demo-token");
        // The server must bind the manifest's own port, since that is the address the client
        // dials.
        int port = URI.create(PageHost.metaData().getString("SY_PUSH_WS_ROOT")).getPort();
        // Only "demo-token" is accepted. Any other -Dtoken is refused with close code 1001.
        PageHost host = new PageHost(port, "demo-token");
        SyPushModule module = host.module;
        JSONObject data = JSONObject.parseObject("{\"route\":\"server/page/hello\",\"param\":{\"from\":\"page\"}}");

        show("startMainService", host.startMainService(token));
        show("isOpenService", host.call(module::isOpenService));
        show("sendSocketData", host.call(callback -> module.sendSocketData(data, callback)));
        show("stopWebSocket", host.call(module::stopWebSocket));
        show("isOpenService", host.call(module::isOpenService));
        show("startWebSocket", host.call(module::startWebSocket));
        show("isOpenService", host.call(module::isOpenService));
        host.stop();
    }

    /** Prints the callback's JSON, lets the main looper run a while, then prints the page's new events. */
    private void show(String method, JSONObject result) throws InterruptedException {
        System.out.println("page: " + method + " -> " + result);
        // 100 passes of 10 ms give about a second of real time. Idling on each pass lets callbacks
        // and broadcasts arrive.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> events = PageHost.events();
        // eventsShown carries across calls, so each event is printed once.
        for (; eventsShown < events.size(); eventsShown++) {
            System.out.println("page: event " + events.get(eventsShown));
        }
    }
}
