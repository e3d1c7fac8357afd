package wang.kuaidang.sy_express_service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import wang.kuaidang.pushserver.PushServer;

/**
 * The page's and the device's part around the module, which Robolectric does not do by itself:
 * the push server stand-in on the port of the application's SY_PUSH_WS_ROOT, an Activity with a
 * WXSDKInstance and a SyPushModule on it, both services created and each binder registered for its
 * own intent, and media info for whatever MediaPlayer is given to play.
 */
class PageHost {
    final Application app = RuntimeEnvironment.getApplication();
    final PushServer server;
    final Activity activity;
    final SyPushModule module = new SyPushModule();
    final SyPushService pushService;
    /** What MediaPlayer was given to play. */
    final List<DataSource> played = new CopyOnWriteArrayList<>();

    PageHost(int port, String... acceptedTokens) throws Exception {
        // Points SY_PUSH_WS_ROOT at this server's port; it is set before either service is created
        // below.
        metaData().putString("SY_PUSH_WS_ROOT", "ws://127.0.0.1:" + port);
        server = new PushServer(port, new HashSet<>(Arrays.asList(acceptedTokens)));
        server.start();
        // The await result is ignored, so a server that never starts only shows up later as failed
        // connects.
        server.started.await(10, SECONDS);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Every source lasts 500 ms with no preparation delay; tests that advance 600 ms rely
            // on one clip having ended.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // The Activity must exist before bind(), since the registered intents name it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        bind(SyAudioService.class);
        pushService = bind(SyPushService.class);
    }

    static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /**
     * The port is free when returned but is only taken later, when the server binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Creates the service without starting it. Registers its own binder, so binding an intent for
     * this class connects to this same instance.
     */
    private <T extends Service> T bind(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(activity, serviceClass),
                new ComponentName(activity, serviceClass), service.onBind(null));
        return service;
    }

    /** Calls a module method as the page does and returns what it hands the callback. */
    JSONObject call(Consumer<JSCallback> method) {
        // An array, because the lambda cannot assign a local; the result stays null if the method
        // does not call back before returning.
        JSONObject[] result = new JSONObject[1];
        method.accept(data -> result[0] = (JSONObject) data);
        return result[0];
    }

    JSONObject startMainService(String token) {
        JSONObject options = new JSONObject();
        options.put("token", token);
        return call(callback -> module.startMainService(options, callback));
    }

    /** Idles the main looper, where connections and broadcasts arrive, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 10 s deadline; the condition is checked after each idle, so one that already holds
        // returns at once.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // The sleep gives socket threads time to post to the looper before the next idle.
            Thread.sleep(10);
        }
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The onSocketStateChange events that reached the page. */
    static List<String> events() {
        return logs("WXSDKInstance");
    }

    /** The actions of the Activities started from the page, in order. */
    List<String> startedActivities() {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Each call removes the intent it returns. Inserting at 0 reverses the order they come
            // out in.
            actions.add(0, intent.getAction());
        }
        return actions;
    }

    /** The class names of the services started or bound. */
    List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Drains the queue, so a later call returns only services started since.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /** The title and text of each notification posted. */
    List<String> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT))
                .collect(Collectors.toList());
    }

    long framesWith(String text) {
        // Counts frames, not occurrences: a frame holding the text twice counts once.
        return server.received.stream().filter(frame -> frame.contains(text)).count();
    }

    /** Closes the socket and waits for its close to be broadcast, so that nothing reaches the next test. */
    void stop() throws InterruptedException {
        // Read before closeConnect, which can leave the field null, so the same client can still
        // be awaited.
        JWebSocketClient client = pushService.client;
        pushService.closeConnect();
        if (client != null) {
            // Blocks until the close handshake ends, so its broadcast is posted before the next
            // test.
            client.closeBlocking();
        }
        // Waits at most 1000 ms for the server's threads to stop.
        server.stop(1000);
    }
}
