/*
 * Plays spoken notices one after another. A broadcast with action ACTION carries either an asset
 * file name or text to speak, and the service either plays it at once or appends it to a queue.
 * Only one MediaPlayer exists at a time, and a non-null field means something is loading or
 * playing, so new requests wait in the queue. When playback completes, errors or fails to load,
 * playSuccessAfter releases the player and starts the next queued item, so items play in arrival
 * order. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package wang.kuaidang.sy_express_service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SyAudioService extends Service {
    private static final int GRAY_SERVICE_ID = 1001;
    /**
     * Base URL for the text-to-speech request; onCreate replaces it with the SY_PUSH_API_DOMAIN
     * manifest meta-data when that value is present and non-empty.
     */
    private String API_DOMAIN = "https://api.service.example/";
    private MediaPlayer mediaPlayer;
    /**
     * Last source handed to setAudioSrc; the receiver declares a local variable of the same name,
     * which hides this field inside onReceive.
     */
    String AudioSrc;
    public static final String ACTION = "SyExpress.SyAudioService";
    String TAG="SyAudioService";
    /**
     * Sources waiting for the current playback to finish; index 0 is always the next one played.
     */
    private ArrayList<String> audioQueue = new ArrayList<String>();
    private SyAudioServiceBinder mBinder = new SyAudioServiceBinder();

    public class SyAudioServiceBinder extends Binder {
        public SyAudioService getService() {
            return SyAudioService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent){
        return mBinder;
    }

    void registerBroadcast() {
        /**
         * 注册广播
         */
        Log.d(TAG,"注册订单播报广播监听");
        IntentFilter filter=new IntentFilter();
        filter.addAction(ACTION);
        // Must be in place before any request can arrive; onDestroy unregisters this same
        // receiver.
        registerReceiver(mReceiver, filter);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerBroadcast();
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
            String apiDomain = info.metaData.getString("SY_PUSH_API_DOMAIN");
            if(apiDomain != null && !apiDomain.equals("")){
                API_DOMAIN = apiDomain;
            }
            Log.d(TAG,"api域名"+API_DOMAIN);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }
    private BroadcastReceiver mReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //log打印
            String AudioSrc = intent.getStringExtra("AudioSrc");
            String AudioText = intent.getStringExtra("AudioText");
            Log.d(TAG,"OrderAudioService 收到广播:"+AudioSrc);
            Log.d(TAG,"OrderAudioService 收到广播:"+AudioText);
            // A null player means nothing is playing, so this request starts directly; otherwise
            // it joins the queue. Both branches pick the source in the same order: AudioSrc, then
            // AudioText, then the bundled new_order.mp3. For example, with AudioSrc null and
            // AudioText non-empty, the text is spoken through the API.
            if (mediaPlayer == null) {
                Log.d(TAG,"准备初始化");
                initMediaPlayer(); // 初始化MediaPlayer
                if(AudioSrc != null && !AudioSrc.equals("")){
                    setAudioSrc(AudioSrc);
                }else if(AudioText != null && !AudioText.equals("")){
                    setAudioSrc(AudioText);
                }else{//如果没输入最后补救
                    setAudioSrc("new_order.mp3");
                }

            } else {
                Log.d(TAG,"OrderAudioService 写入队列");
                if(AudioSrc != null && !AudioSrc.equals("")){
                    audioQueue.add(AudioSrc);
                }else if(AudioText != null && !AudioText.equals("")){
                    audioQueue.add(AudioText);
                }else{//如果没输入最后补救
                    audioQueue.add("new_order.mp3");
                }
            }
        }
    };

    /**
     * Creates a player, or resets an existing one. It then attaches listeners so that both normal
     * completion and an error lead to playSuccessAfter, which keeps the queue moving.
     */
    public void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d(TAG,"播报完毕");
                playSuccessAfter();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int errorCode, int arg2) {
                try {
                    playSuccessAfter(); // 释放资源并播报下一条
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true; // 已处理，不再回调onCompletion Method
            }
        });



    }

    /**判断播报文件还是链接文件
     * @param src
     */
    private void setAudioSrc(String src) {
        AssetFileDescriptor fileDescriptor;
        try {
            // Any source containing ".mp3" is read from assets/audio, so "new_order.mp3" opens
            // audio/new_order.mp3. Anything else is URL-encoded as UTF-8 and sent as the text
            // parameter, so "hi there" becomes text=hi+there.
            if (src.contains(".mp3")) { //播放本地MP3
                String assetPath = "audio/" + src;
                Log.d(TAG, "播放文件：" + assetPath);
                fileDescriptor = getAssets().openFd(assetPath);
                AudioSrc = src;
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                // The descriptor is closed once setDataSource has taken its file, offset and
                // length.
                fileDescriptor.close();
            }else {//播放链接音频
                Log.d(TAG, "播放地址：" + src);
                AudioSrc = src;
                mediaPlayer.setDataSource(API_DOMAIN + "api/baidu_aip_speech/text_to_audio?text=" + URLEncoder.encode(src, "UTF-8"));
            }
            // prepareAsync returns at once; the prepared callback later starts whatever player the
            // field holds at that moment.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    SyAudioService.this.mediaPlayer.start();
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "语音播放报错了");
            e.printStackTrace();
            // A source that cannot be opened is skipped by moving on to the next queued item, just
            // as after a finished playback.
            playSuccessAfter();
        }
    }

    /**
     * Releases the finished player and nulls the field; with an empty queue, this lets the
     * receiver play the next broadcast directly. With items queued, it builds a new player, plays
     * the head item and then removes it. For example, with 3 queued, it plays the first and logs 2
     * remaining.
     */
    private void playSuccessAfter() {
        mediaPlayer.release();
        mediaPlayer = null;
        Log.d(TAG,"释放资源");
        if(audioQueue.size() > 0){
            initMediaPlayer(); // 初始化MediaPlayer

            setAudioSrc(audioQueue.get(0));
            audioQueue.remove(0);
            Log.d(TAG, "播报下一条,还剩" + audioQueue.size() + "条");
        }else{
            Log.d(TAG, "队列播报完毕");
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Stops and frees any active player when clients unbind; the queue is kept and resumes
        // only through a later playSuccessAfter call.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        unregisterReceiver(mReceiver);
        stopForeground(true);
        super.onDestroy();
    }
}
