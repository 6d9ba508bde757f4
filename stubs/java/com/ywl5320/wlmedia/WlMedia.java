/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.WlMedia (a native FFmpeg player, not served and not rebuilt):
   it keeps the settings it is given; prepared() opens an rtsp:// source for real (an RTSP OPTIONS exchange with the
   server, within the time-out) and reports prepared or the error; start, pause and resume change its state and are
   reported; no picture or sound is decoded. Listeners are called on the main thread. */
package com.ywl5320.wlmedia;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.ywl5320.wlmedia.enums.WlCodecType;
import com.ywl5320.wlmedia.enums.WlMute;
import com.ywl5320.wlmedia.enums.WlPlayModel;
import com.ywl5320.wlmedia.enums.WlSampleRate;
import com.ywl5320.wlmedia.listener.WlOnCompleteListener;
import com.ywl5320.wlmedia.listener.WlOnErrorListener;
import com.ywl5320.wlmedia.listener.WlOnLoadListener;
import com.ywl5320.wlmedia.listener.WlOnPauseListener;
import com.ywl5320.wlmedia.listener.WlOnPcmDataListener;
import com.ywl5320.wlmedia.listener.WlOnPreparedListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class WlMedia {
    private WlPlayModel playModel = WlPlayModel.PLAYMODEL_AUDIO_VIDEO;
    private WlCodecType codecType = WlCodecType.CODEC_MEDIACODEC;
    private WlMute mute = WlMute.MUTE_CENTER;
    private WlSampleRate sampleRate = WlSampleRate.SAMPLE_RATE_NONE;
    private int volume = 100;
    private float pitch = 1f;
    private float speed = 1f;
    private int timeOut;
    private boolean showPcm;
    private boolean paused;
    private Surface surface;
    private String source;
    private boolean prepared;
    private boolean playing;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WlOnPreparedListener onPreparedListener;
    private WlOnLoadListener onLoadListener;
    private WlOnErrorListener onErrorListener;
    /**
     * Never called in this stub because nothing plays to an end, while the real player calls it
     * when playback finishes.
     */
    private WlOnCompleteListener onCompleteListener;
    private WlOnPauseListener onPauseListener;
    /**
     * Never fed in this stub whatever showPcm says, while the real player delivers decoded PCM to
     * it.
     */
    private WlOnPcmDataListener onPcmDataListener;

    public void setPlayModel(WlPlayModel playModel) {
        this.playModel = playModel;
    }

    public void setCodecType(WlCodecType codecType) {
        this.codecType = codecType;
    }

    public void setMute(WlMute mute) {
        this.mute = mute;
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public int getVolume() {
        return volume;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTimeOut(int seconds) {
        this.timeOut = seconds;
    }

    public void setShowPcm(boolean showPcm) {
        this.showPcm = showPcm;
    }

    public void setSampleRate(WlSampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setOnPreparedListener(WlOnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnLoadListener(WlOnLoadListener listener) {
        onLoadListener = listener;
    }

    public void setOnErrorListener(WlOnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompleteListener(WlOnCompleteListener listener) {
        onCompleteListener = listener;
    }

    public void setOnPauseListener(WlOnPauseListener listener) {
        onPauseListener = listener;
    }

    public void setOnPcmDataListener(WlOnPcmDataListener listener) {
        onPcmDataListener = listener;
    }

    public void setSource(String source) {
        this.source = source;
        prepared = false;
    }

    public void prepared() {
        final String url = source;
        final int timeOutMs = (timeOut > 0 ? timeOut : 10) * 1000;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URI uri = new URI(url);
                    if (!"rtsp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                        throw new IllegalArgumentException("not an rtsp source: " + url);
                    }
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), timeOutMs);
                        socket.setSoTimeout(timeOutMs);
                        OutputStream out = socket.getOutputStream();
                        out.write(("OPTIONS " + url + " RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: wlmedia\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                        String[] parts = status == null ? new String[0] : status.split(" ", 3);
                        if (parts.length < 2 || !parts[1].equals("200")) {
                            report(parts.length >= 2 ? parts[1] : "-1", status == null ? "no answer" : status);
                            return;
                        }
                    } finally {
                        socket.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            prepared = true;
                            if (onPreparedListener != null) onPreparedListener.onPrepared();
                        }
                    });
                } catch (Exception e) {
                    report("-1", String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    private void report(final String code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int value;
                try {
                    value = Integer.parseInt(code);
                } catch (NumberFormatException e) {
                    value = -1;
                }
                if (onErrorListener != null) onErrorListener.onError(value, message);
            }
        });
    }

    public void start() {
        if (!prepared) return;
        playing = true;
        paused = false;
        if (onLoadListener != null) onLoadListener.onLoad(false);
    }

    public boolean isPlaying() {
        return playing && !paused;
    }

    public boolean isPause() {
        return paused;
    }

    public void pause() {
        paused = true;
        if (onPauseListener != null) onPauseListener.onPause(true);
    }

    public void resume() {
        paused = false;
        if (onPauseListener != null) onPauseListener.onPause(false);
    }

    public void stop() {
        playing = false;
        paused = false;
        prepared = false;
    }

    public void onSurfaceDestroy() {
        surface = null;
    }
}
