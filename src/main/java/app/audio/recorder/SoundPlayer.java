/*
 * Loads a list of sound resource ids into a SoundPool and plays them by position. load must run
 * before play. It builds a pool with one stream per resource and records each load id in resource
 * order, so play(i) plays resources.get(i). release frees the pool but keeps the reference.
 */
package app.audio.recorder;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * 簡單的播放音效處理器
 *
 * @property loadIdArray ArrayList<Int>
 * @property resources ArrayList<Int>
 * @property soundPool SoundPool?
 */
public final class SoundPlayer {

    public ArrayList<Integer> loadIdArray = new ArrayList<>();
    public ArrayList<Integer> resources;
    public SoundPool soundPool;

    public SoundPlayer(@NonNull ArrayList<Integer> resources) {
        super();
        this.resources = resources;
    }

    /**
     * 載入音效資源
     * @param context Context
     */
    public final void load(@NonNull Context context) {
        int number = resources.size();
        // API 21 and lower use the older constructor; newer versions use the Builder with the same
        // stream count.
        this.soundPool = Build.VERSION.SDK_INT <= 21 ?
                        new SoundPool(number, 3, 1) :
                        (new SoundPool.Builder()).setMaxStreams(number).setAudioAttributes((new AudioAttributes.Builder())
                        .setContentType(2).setUsage(1).build()).build();

        // Cleared first, so a repeated load replaces the ids instead of appending after the old
        // ones.
        this.loadIdArray.clear();
        for(int res : resources) {
            SoundPool soundPool = this.soundPool;
            if (soundPool != null) {
               int loadId = soundPool.load(context, res, 1);
               this.loadIdArray.add( loadId );
            }
        }
    }

    /**
     * 釋放（不再播放音效時）
     */
    public final void release() {
        SoundPool soundPool = this.soundPool;
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * 播放音效
     * @param playedIndex Int - ( 音效，已載入到 loadIdArray 中的序號 )
     */
    public final void play(int playedIndex) {
        SoundPool soundPool = this.soundPool;
        if (soundPool != null) {
            // Before load the pool is null and nothing plays; an index past the loaded ids throws
            // IndexOutOfBoundsException.
            soundPool.play(this.loadIdArray.get(playedIndex), 1.0F, 1.0F, 1, 0, 1.0F);
        }
    }

}
