package app.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.jakewharton.rxrelay2.BehaviorRelay;

import f.g.a.a.a0;
import f.g.a.a.i_2;
import f.g.a.a.j0;
import f.g.a.a.j_2;
import f.g.a.a.k_2;
import f.g.a.a.u0.h0;
import f.g.a.a.x0.h_2;
import f.g.a.a.y;
import f.g.a.a.y0.q;
import f.g.a.a.z0.f0;

import g.b.f.g_2;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import l.b.a.d_2;
import l.b.a.e_2;

/**
 * @description: 自定义视频播放器
 */
public final class VideoPlayerView extends h_2 {
    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces what super measured with the sizes the parent offers, whatever the measure
        // mode, so the view fills the given space.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public HashMap viewCache;
    /**
     * One permit guards player calls; it is not reentrant, so a holder must not call another
     * method that takes it.
     */
    public final Semaphore playerLock = new Semaphore(1);
    public String url = "";
    public j_2 player;
    @d_2
    public final BehaviorRelay<Integer> videoDuration;
    @d_2
    public final BehaviorRelay<Long> videoPosition;
    @d_2
    public final BehaviorRelay<j_2> onBuffering;
    @d_2
    public final BehaviorRelay<j_2> onPause;
    @d_2
    public final BehaviorRelay<j_2> onStart;
    @d_2
    public final BehaviorRelay<j_2> onStop;
    @d_2
    public final BehaviorRelay<j_2> onCompletion;
    @d_2
    public final BehaviorRelay<j_2> onSeekingPause;
    public g.b.c.c_2 positionTimer;

    /**
     * stopPlayer runs before acquire because it takes the same lock; if it were called while this
     * method held the lock, its 50 ms wait would fail and the stop would be skipped.
     */
    private final void preparePlayer() {
        this.stopPlayer();
        try {
            this.playerLock.acquire();
            this.setKeepScreenOn(true);
            this.setUseController(false);
            this.setPlayer(this.player);
            this.setResizeMode(4);
            q dataSourceFactory = new q(this.getContext(), 
                    f0.R(this.getContext(), "tube"), null);
            final f.g.a.a.u0.q mediaSource = (new f.g.a.a.u0.q.d_2(dataSourceFactory))
                    .b(Uri.parse(this.url));
            // Null after releasePlayer; no player is created here, so the source is then dropped.
            j_2 currentPlayer = this.player;
            if (currentPlayer != null) {
                currentPlayer.W(mediaSource);
            }

            currentPlayer = this.player;
            if (currentPlayer != null) {
                currentPlayer.J(false);
            }
        } catch (Exception e) {
            // Errors are only printed; callers get no signal of a failed load.
            e.printStackTrace();
        } finally {
            this.playerLock.release();
        }

    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    public View getViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Blocking acquire, unlike the timed ones, so it waits for any call in progress; player is
     * left null, and later calls find nothing to act on.
     */
    public final void releasePlayer() {
        try {
            if (this.positionTimer != null) {
                g.b.c.c_2 timer = this.positionTimer;
                if (timer != null) {
                    timer.h();
                }
            }

            this.playerLock.acquire();
            j_2 currentPlayer = this.player;
            if (currentPlayer != null) {
                currentPlayer.stop();
            }

            currentPlayer = this.player;
            if (currentPlayer != null) {
                currentPlayer.a();
            }
            this.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.playerLock.release();
        }

    }

    /**
     * True only when l() is true and c() is 3, the state in which the listener sends onStart.
     */
    public final boolean isPlaying() {
        j_2 currentPlayer = this.player;
        if (currentPlayer != null && currentPlayer.l()) {
            currentPlayer = this.player;
            if (currentPlayer != null && currentPlayer.c() == 3) {
                return true;
            }

            return false;
        }

        return false;
    }

    public final void playUrl(@d_2 String url) {
        this.url = url;
        this.preparePlayer();
    }

    public final void pausePlayback() {
        try {
            // If the lock is not free within 100 ms the call does nothing and onPause is not sent.
            if (this.playerLock.tryAcquire(100L, TimeUnit.MILLISECONDS)) {
                j_2 currentPlayer = this.player;
                if (currentPlayer != null) {
                    currentPlayer.J(false);
                }

                this.onPause.accept(this.player);
                this.playerLock.release();
            }
        } catch (Throwable thrown) {
            // Interruption during the wait surfaces unchecked, without being declared.
            throw sneakyThrow(thrown);
        }

    }

    public final void startPositionTimer() {
        try {
            // The lock is only waited on, then released at once, so the steps below run unlocked;
            // on timeout nothing starts.
            if (this.playerLock.tryAcquire(150L, TimeUnit.MILLISECONDS)) {
                this.playerLock.release();
                j_2 currentPlayer = this.player;
                // 4 is the state the listener reports as completion, so playback is moved back to
                // 0 first.
                if (currentPlayer != null && currentPlayer.c() == 4) {
                    currentPlayer = this.player;
                    if (currentPlayer != null) {
                        currentPlayer.q(0L);
                    }
                }

                currentPlayer = this.player;
                if (currentPlayer != null) {
                    currentPlayer.J(true);
                }

                // Any earlier timer goes through h() before being replaced, as in releasePlayer
                // and onDetachedFromWindow.
                g.b.c.c_2 timer = this.positionTimer;
                if (timer != null) {
                    timer.h();
                }

                // Publishes the playback position once a second
                this.positionTimer = Observable.h3(1L, TimeUnit.SECONDS).K5(g.b.m.b.d()).c4(g.b.a.e.a.b()).F5(new g_2<Long>() {
                    @Override
                    public final void c(Long tick) {
                        // Reads the field on each tick; after releasePlayer it publishes 0.
                        j_2 current = VideoPlayerView.this.player;
                        VideoPlayerView.this.getVideoPosition()
                                .accept(current != null ? current.k0() : 0L);
                    }
                });
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    /**
     * Declares InterruptedException instead of rethrowing it unchecked; if the lock stays busy
     * past 50 ms the seek is skipped.
     */
    public final void seekTo(int position) throws InterruptedException {
        if (this.playerLock.tryAcquire(50L, TimeUnit.MILLISECONDS)) {
            j_2 currentPlayer = this.player;
            if (currentPlayer != null) {
                currentPlayer.q(position);
            }

            currentPlayer = this.player;
            if (currentPlayer != null) {
                currentPlayer.J(true);
            }

            this.playerLock.release();
        }

    }

    /**
     * Takes no lock, so it is never skipped; it sends onSeekingPause, not onPause, so subscribers
     * can tell the two apart.
     */
    public final void pauseForSeeking() {
        j_2 currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.J(false);
        }

        this.onSeekingPause.accept(this.player);
    }

    public final void stopPlayer() {
        try {
            // On a 50 ms timeout nothing is sent; otherwise onPause always goes out before onStop.
            if (this.playerLock.tryAcquire(50L, TimeUnit.MILLISECONDS)) {
                j_2 currentPlayer = this.player;
                if (currentPlayer != null) {
                    currentPlayer.J(false);
                }

                currentPlayer = this.player;
                if (currentPlayer != null) {
                    currentPlayer.stop();
                }

                this.onPause.accept(this.player);
                this.onStop.accept(this.player);
                this.playerLock.release();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    @d_2
    public final BehaviorRelay<j_2> getOnBuffering() {
        return this.onBuffering;
    }

    @d_2
    public final BehaviorRelay<j_2> getOnCompletion() {
        return this.onCompletion;
    }

    @d_2
    public final BehaviorRelay<j_2> getOnPause() {
        return this.onPause;
    }

    @d_2
    public final BehaviorRelay<j_2> getOnSeekingPause() {
        return this.onSeekingPause;
    }

    @d_2
    public final BehaviorRelay<j_2> getOnStart() {
        return this.onStart;
    }

    @d_2
    public final BehaviorRelay<j_2> getOnStop() {
        return this.onStop;
    }

    @d_2
    public final BehaviorRelay<Integer> getVideoDuration() {
        return this.videoDuration;
    }

    @d_2
    public final BehaviorRelay<Long> getVideoPosition() {
        return this.videoPosition;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the timer is handled here; the player remains until releasePlayer is called.
        g.b.c.c_2 timer = this.positionTimer;
        if (timer != null) {
            timer.h();
        }

    }

    public VideoPlayerView(@e_2 Context context) {
        super(context);
        // Duration and position start at 0 so new subscribers get a value at once; the event
        // relays replay only their latest event, and nothing before the first.
        this.videoDuration = BehaviorRelay.createDefault(0);
        this.videoPosition = BehaviorRelay.createDefault(0L);
        this.onBuffering = BehaviorRelay.create();
        this.onPause = BehaviorRelay.create();
        this.onStart = BehaviorRelay.create();
        this.onStop = BehaviorRelay.create();
        this.onCompletion = BehaviorRelay.create();
        this.onSeekingPause = BehaviorRelay.create();
        f.g.a.a.w0.a.a_2 selectionFactory = new f.g.a.a.w0.a.a_2(null);
        f.g.a.a.w0.c_2 trackSelector = new f.g.a.a.w0.c_2(selectionFactory);
        // Each view builds its own player once; playUrl reuses it.
        f.g.a.a.i0 createdPlayer = k_2.c(this.getContext(), trackSelector);
        this.player = createdPlayer;
        if (createdPlayer != null) {
            createdPlayer.y(new PlayerListener());
        }

    }

    public VideoPlayerView(@e_2 Context context, @e_2 AttributeSet attributeSet) {
        super(context, attributeSet);
        this.videoDuration = BehaviorRelay.createDefault(0);
        this.videoPosition = BehaviorRelay.createDefault(0L);
        this.onBuffering = BehaviorRelay.create();
        this.onPause = BehaviorRelay.create();
        this.onStart = BehaviorRelay.create();
        this.onStop = BehaviorRelay.create();
        this.onCompletion = BehaviorRelay.create();
        this.onSeekingPause = BehaviorRelay.create();
        f.g.a.a.w0.a.a_2 selectionFactory = new f.g.a.a.w0.a.a_2(null);
        f.g.a.a.w0.c_2 trackSelector = new f.g.a.a.w0.c_2(selectionFactory);
        f.g.a.a.i0 createdPlayer = k_2.c(this.getContext(), trackSelector);
        this.player = createdPlayer;
        if (createdPlayer != null) {
            createdPlayer.y(new PlayerListener());
        }

    }

    public VideoPlayerView(@e_2 Context context, @e_2 AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.videoDuration = BehaviorRelay.createDefault(0);
        this.videoPosition = BehaviorRelay.createDefault(0L);
        this.onBuffering = BehaviorRelay.create();
        this.onPause = BehaviorRelay.create();
        this.onStart = BehaviorRelay.create();
        this.onStop = BehaviorRelay.create();
        this.onCompletion = BehaviorRelay.create();
        this.onSeekingPause = BehaviorRelay.create();
        f.g.a.a.w0.a.a_2 selectionFactory = new f.g.a.a.w0.a.a_2(null);
        f.g.a.a.w0.c_2 trackSelector = new f.g.a.a.w0.c_2(selectionFactory);
        f.g.a.a.i0 createdPlayer = k_2.c(this.getContext(), trackSelector);
        this.player = createdPlayer;
        if (createdPlayer != null) {
            createdPlayer.y(new PlayerListener());
        }

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so callers need no throws clause; the
        // return type lets them write throw so the compiler sees the path end.
        throw (T) thrown;
    }

    /**
     * Only k() and y() act; the other callbacks are left empty.
     */
    public final class PlayerListener implements a0.c_2 {

        @Override
        public void I(@e_2 h0 trackGroups, @e_2 f.g.a.a.w0.h_2 trackSelections) {
        }

        @Override
        public void i(@e_2 i_2 playbackParameters) {
        }

        @Override
        public void B(@e_2 j0 timeline, @e_2 Object manifest, int reason) {
        }

        @Override
        public void e(int playbackState) {

        }

        @Override
        public void c(@e_2 y error) {
        }

        @Override
        public void d(boolean isLoading) {
        }

        @Override
        public void s(boolean shuffleModeEnabled) {
        }

        @Override
        public void w(int repeatMode) {
        }

        @Override
        public void k() {
            j_2 currentPlayer = VideoPlayerView.this.player;
            if (currentPlayer != null) {
                currentPlayer.J(true);
            }
        }

        @Override
        public void y(boolean playWhenReady, int playbackState) {
            j_2 player = VideoPlayerView.this.player;

            if (player != null) {
                // Values other than 1 to 4 send nothing, as does 3 while playWhenReady is false.
                switch(playbackState) {
                    case 1:
                        onPause.accept(player);
                        return;
                    case 2:
                        onBuffering.accept(player);
                        return;
                    case 3:
                        if (playWhenReady) {
                            onStart.accept(player);
                            // Sent again on every such callback; j() is cast to int, so values
                            // above Integer.MAX_VALUE wrap.
                            VideoPlayerView.this.getVideoDuration().accept((int)player.j());
                        }
                        return;
                    case 4:
                        // Completion subscribers hear of it before the paired onPause.
                        onCompletion.accept(player);
                        onPause.accept(player);
                        return;
                }
                return;
            }
        }
    }
}
