/*
 * Unlike the real JZMediaExo, which passes ExoPlayer errors on to jzvd.onError, this stub only
 * prints the stack trace when a raw source's id does not parse or its resource cannot be opened,
 * so the player gets no error callback.
 */
package cn.jzvd.media;

/*
 * Stand-in for JZMediaExo, the ExoPlayer media class of the Jiaozi video player's sample code, which no
 * served artifact holds. It plays through the served cn.jzvd.JZMediaSystem (MediaPlayer) and adds the one
 * source the app hands it: "rawresource:///<raw resource id>", opened with openRawResourceFd.
 */

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import cn.jzvd.JZMediaSystem;
import cn.jzvd.Jzvd;

public class JZMediaExo extends JZMediaSystem {

    private static final String RAW_SCHEME = "rawresource:///";

    public JZMediaExo(Jzvd jzvd) {
        super(jzvd);
    }

    @Override
    public void prepare() {
        final String url = String.valueOf(jzvd.jzDataSource.getCurrentUrl());
        if (!url.startsWith(RAW_SCHEME)) {
            super.prepare();
            return;
        }
        release();
        mMediaHandlerThread = new HandlerThread("JZVD");
        mMediaHandlerThread.start();
        mMediaHandler = new Handler(mMediaHandlerThread.getLooper());
        handler = new Handler();
        mMediaHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setLooping(jzvd.jzDataSource.looping);
                    mediaPlayer.setOnPreparedListener(JZMediaExo.this);
                    mediaPlayer.setOnCompletionListener(JZMediaExo.this);
                    mediaPlayer.setOnBufferingUpdateListener(JZMediaExo.this);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    mediaPlayer.setOnSeekCompleteListener(JZMediaExo.this);
                    mediaPlayer.setOnErrorListener(JZMediaExo.this);
                    mediaPlayer.setOnInfoListener(JZMediaExo.this);
                    mediaPlayer.setOnVideoSizeChangedListener(JZMediaExo.this);
                    int resId = Integer.parseInt(url.substring(RAW_SCHEME.length()));
                    AssetFileDescriptor afd = jzvd.getContext().getResources().openRawResourceFd(resId);
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepareAsync();
                    if (SAVED_SURFACE != null) {
                        mediaPlayer.setSurface(new Surface(SAVED_SURFACE));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
