/*
 * Wraps an ExoPlayer in a PlayerView and reports its lifecycle through BehaviorRelay streams. Each
 * constructor builds a SimpleExoPlayer with adaptive track selection and attaches a
 * PlayerListener, which maps playback states onto onPause, onBuffering, onStart with
 * videoDuration, and onCompletion. playUrl stores the url and prepares a paused progressive
 * source; startPositionTimer or resumePlayer then plays it and publishes the position each second
 * on the main thread. A one-permit Semaphore guards player access: preparing and releasing wait
 * for it, while the playback controls give up after a short timeout. Once releasePlayer clears the
 * player, null checks make most calls send nothing.
 */
package app.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.jakewharton.rxrelay2.BehaviorRelay;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @description: 自定义视频播放器
 */
public final class VideoPlayerView extends PlayerView {
    /**
     * Keeps the measured size at exactly the sizes the two specs carry, whatever super computed;
     * for example, an AT_MOST spec of 1080 by 600 makes the view 1080 by 600 regardless of the
     * video's aspect.
     */
    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Lazily created map from view id to findViewById result, filled by getViewById and emptied by
     * clearViewCache.
     */
    public HashMap viewCache;
    /**
     * A single permit guards player access; it is not reentrant, so a method that holds it must
     * not call another method that acquires it.
     */
    public final Semaphore playerLock = new Semaphore(1);
    /**
     * Empty until playUrl sets it; preparePlayer parses whatever it holds.
     */
    public String url = "";
    /**
     * Created in the constructor and set to null by releasePlayer; the methods here read it
     * through null checks, so calls made after release send no events.
     */
    public ExoPlayer player;
    @NotNull
    public final BehaviorRelay<Integer> videoDuration;
    @NotNull
    public final BehaviorRelay<Long> videoPosition;
    @NotNull
    public final BehaviorRelay<ExoPlayer> onBuffering;
    @NotNull
    public final BehaviorRelay<ExoPlayer> onPause;
    @NotNull
    public final BehaviorRelay<ExoPlayer> onStart;
    @NotNull
    public final BehaviorRelay<ExoPlayer> onStop;
    @NotNull
    public final BehaviorRelay<ExoPlayer> onCompletion;
    @NotNull
    public final BehaviorRelay<ExoPlayer> onSeekingPause;
    /**
     * Interval subscription from startPositionTimer; it is disposed when replaced, on
     * releasePlayer and on detach.
     */
    public Disposable positionTimer;

    /**
     * stopPlayer runs before the acquire because it takes the same permit itself; if called while
     * the permit is held, its 50 ms tryAcquire would time out and the old playback would not stop.
     */
    private final void preparePlayer() {
        this.stopPlayer();
        try {
            // Waits with no timeout, unlike the playback controls.
            this.playerLock.acquire();
            this.setKeepScreenOn(true);
            this.setUseController(false);
            // Binds the view to the current player, which is null after releasePlayer.
            this.setPlayer(this.player);
            this.setResizeMode(4);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this.getContext(), 
                    Util.getUserAgent(this.getContext(), "tube"), null);
            final ProgressiveMediaSource mediaSource = (new ProgressiveMediaSource.Factory(dataSourceFactory))
                    .createMediaSource(Uri.parse(this.url));
            ExoPlayer currentPlayer = this.player;
            if (currentPlayer != null) {
                currentPlayer.prepare(mediaSource);
            }

            currentPlayer = this.player;
            if (currentPlayer != null) {
                // Leaves the source prepared but paused; playback begins only when
                // startPositionTimer, seekTo or a processed seek sets playWhenReady to true.
                currentPlayer.setPlayWhenReady(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both paths so that a failure in prepare does not leave the permit held.
            this.playerLock.release();
        }

    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    /**
     * Ids become Integer keys; a null result is stored but looked up again on the next call,
     * because get also returns null for it.
     */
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
     * Disposes the position timer before waiting for the permit, so ticks stop before teardown
     * begins.
     */
    public final void releasePlayer() {
        try {
            if (this.positionTimer != null) {
                Disposable timer = this.positionTimer;
                if (timer != null) {
                    timer.dispose();
                }
            }

            // Blocks until the permit is free, so a prepare in progress finishes before the player
            // is stopped and released.
            this.playerLock.acquire();
            ExoPlayer currentPlayer = this.player;
            if (currentPlayer != null) {
                currentPlayer.stop();
            }

            currentPlayer = this.player;
            if (currentPlayer != null) {
                // A released player cannot be used again, which is why the field is cleared next;
                // only the constructors create a player.
                currentPlayer.release();
            }
            this.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.playerLock.release();
        }

    }

    /**
     * True only when getPlayWhenReady() is true and getPlaybackState() is 3, the state in which the listener sends onStart.
     */
    public final boolean isPlaying() {
        ExoPlayer currentPlayer = this.player;
        if (currentPlayer != null && currentPlayer.getPlayWhenReady()) {
            currentPlayer = this.player;
            if (currentPlayer != null && currentPlayer.getPlaybackState() == 3) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Only prepares the source; playback starts with a later startPositionTimer, resumePlayer or
     * seekTo.
     */
    public final void playUrl(@NotNull String url) {
        this.url = url;
        this.preparePlayer();
    }

    /** After stopPlayer: prepares the last url again and plays it. */
    public final void resumePlayer() {
        this.preparePlayer();
        this.startPositionTimer();
    }

    /**
     * If the permit is not free within 100 ms, this returns without pausing and without sending
     * onPause.
     */
    public final void pausePlayback() {
        try {
            if (this.playerLock.tryAcquire(100L, TimeUnit.MILLISECONDS)) {
                ExoPlayer currentPlayer = this.player;
                if (currentPlayer != null) {
                    currentPlayer.setPlayWhenReady(false);
                }

                if (this.player != null) {
                    // Sent here because the listener sends nothing when playWhenReady turns false
                    // in the ready state.
                    this.onPause.accept(this.player);
                }
                this.playerLock.release();
            }
        } catch (Throwable thrown) {
            // An InterruptedException from tryAcquire leaves unchecked through sneakyThrow, so
            // this method declares no throws.
            throw sneakyThrow(thrown);
        }

    }

    /**
     * Takes the permit and releases it at once, only to wait up to 150 ms for a holder such as
     * preparePlayer to finish; the rest runs without the permit, and on a timeout nothing starts.
     */
    public final void startPositionTimer() {
        try {
            if (this.playerLock.tryAcquire(150L, TimeUnit.MILLISECONDS)) {
                this.playerLock.release();
                ExoPlayer currentPlayer = this.player;
                // State 4 is the one the listener reports as onCompletion; seeking to 0 there
                // makes a finished video play again from the start instead of staying at its end.
                if (currentPlayer != null && currentPlayer.getPlaybackState() == 4) {
                    currentPlayer = this.player;
                    if (currentPlayer != null) {
                        // This seek also triggers onSeekProcessed, which sets playWhenReady to
                        // true, just as the next step does.
                        currentPlayer.seekTo(0L);
                    }
                }

                currentPlayer = this.player;
                if (currentPlayer != null) {
                    currentPlayer.setPlayWhenReady(true);
                }

                // Any earlier timer goes through dispose() before being replaced, as in releasePlayer
                // and onDetachedFromWindow.
                Disposable timer = this.positionTimer;
                if (timer != null) {
                    timer.dispose();
                }

                // Publishes the playback position once a second
                this.positionTimer = Observable.interval(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public final void accept(Long tick) {
                        // observeOn delivers each tick on the main thread; the first value comes
                        // one second after subscribing, and a released player yields 0.
                        ExoPlayer current = VideoPlayerView.this.player;
                        VideoPlayerView.this.getVideoPosition()
                                .accept(current != null ? current.getCurrentPosition() : 0L);
                    }
                });
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    /**
     * Unlike the other controls, this declares InterruptedException instead of rethrowing it
     * unchecked; if the permit is not free within 50 ms, the seek is dropped.
     */
    public final void seekTo(int position) throws InterruptedException {
        if (this.playerLock.tryAcquire(50L, TimeUnit.MILLISECONDS)) {
            ExoPlayer currentPlayer = this.player;
            if (currentPlayer != null) {
                // The int position is widened to long milliseconds, so a seek can reach at most
                // Integer.MAX_VALUE ms, about 24.8 days.
                currentPlayer.seekTo(position);
            }

            currentPlayer = this.player;
            if (currentPlayer != null) {
                // Resumes playback after the seek, so calling pauseForSeeking and then seekTo
                // plays from the new point.
                currentPlayer.setPlayWhenReady(true);
            }

            this.playerLock.release();
        }

    }

    /**
     * Takes no lock, so only a released player skips it; it sends onSeekingPause, not onPause,
     * so subscribers can tell the two apart.
     */
    public final void pauseForSeeking() {
        ExoPlayer currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.setPlayWhenReady(false);
        }

        if (this.player != null) {
            this.onSeekingPause.accept(this.player);
        }
    }

    /**
     * preparePlayer calls this before it takes the permit; unlike pausePlayback, it also stops the
     * player and sends onStop.
     */
    public final void stopPlayer() {
        try {
            // On a 50 ms timeout or a released player nothing is sent; otherwise onPause always goes
            // out before onStop.
            if (this.playerLock.tryAcquire(50L, TimeUnit.MILLISECONDS)) {
                ExoPlayer currentPlayer = this.player;
                if (currentPlayer != null) {
                    currentPlayer.setPlayWhenReady(false);
                }

                currentPlayer = this.player;
                if (currentPlayer != null) {
                    // stop() moves the player to the idle state, so unless it was already idle the
                    // listener later sends another onPause when it reports that change.
                    currentPlayer.stop();
                }

                if (this.player != null) {
                    this.onPause.accept(this.player);
                    this.onStop.accept(this.player);
                }
                this.playerLock.release();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    @NotNull
    public final BehaviorRelay<ExoPlayer> getOnBuffering() {
        return this.onBuffering;
    }

    @NotNull
    public final BehaviorRelay<ExoPlayer> getOnCompletion() {
        return this.onCompletion;
    }

    @NotNull
    public final BehaviorRelay<ExoPlayer> getOnPause() {
        return this.onPause;
    }

    @NotNull
    public final BehaviorRelay<ExoPlayer> getOnSeekingPause() {
        return this.onSeekingPause;
    }

    @NotNull
    public final BehaviorRelay<ExoPlayer> getOnStart() {
        return this.onStart;
    }

    @NotNull
    public final BehaviorRelay<ExoPlayer> getOnStop() {
        return this.onStop;
    }

    /**
     * Duration is carried as an Integer and position as a Long; both are ExoPlayer millisecond
     * values.
     */
    @NotNull
    public final BehaviorRelay<Integer> getVideoDuration() {
        return this.videoDuration;
    }

    @NotNull
    public final BehaviorRelay<Long> getVideoPosition() {
        return this.videoPosition;
    }

    /**
     * Only the timer is disposed here; the player keeps its resources until releasePlayer is
     * called.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Disposable timer = this.positionTimer;
        if (timer != null) {
            timer.dispose();
        }

    }

    /**
     * All three constructors run the same setup after super: first the relays, then a
     * SimpleExoPlayer with adaptive track selection and a PlayerListener.
     */
    public VideoPlayerView(@Nullable Context context) {
        super(context);
        // The relays are created before the player and its listener, so no listener callback can
        // find a relay that is still null.
        this.videoDuration = BehaviorRelay.createDefault(0);
        this.videoPosition = BehaviorRelay.createDefault(0L);
        this.onBuffering = BehaviorRelay.create();
        this.onPause = BehaviorRelay.create();
        this.onStart = BehaviorRelay.create();
        this.onStop = BehaviorRelay.create();
        this.onCompletion = BehaviorRelay.create();
        this.onSeekingPause = BehaviorRelay.create();
        AdaptiveTrackSelection.Factory selectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(selectionFactory);
        SimpleExoPlayer createdPlayer = new SimpleExoPlayer.Builder(this.getContext()).setTrackSelector(trackSelector).build();
        this.player = createdPlayer;
        if (createdPlayer != null) {
            createdPlayer.addListener(new PlayerListener());
        }

    }

    /**
     * Called by LayoutInflater when the view comes from XML; its setup repeats the one-argument
     * constructor.
     */
    public VideoPlayerView(@Nullable Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        this.videoDuration = BehaviorRelay.createDefault(0);
        this.videoPosition = BehaviorRelay.createDefault(0L);
        this.onBuffering = BehaviorRelay.create();
        this.onPause = BehaviorRelay.create();
        this.onStart = BehaviorRelay.create();
        this.onStop = BehaviorRelay.create();
        this.onCompletion = BehaviorRelay.create();
        this.onSeekingPause = BehaviorRelay.create();
        AdaptiveTrackSelection.Factory selectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(selectionFactory);
        SimpleExoPlayer createdPlayer = new SimpleExoPlayer.Builder(this.getContext()).setTrackSelector(trackSelector).build();
        this.player = createdPlayer;
        if (createdPlayer != null) {
            createdPlayer.addListener(new PlayerListener());
        }

    }

    public VideoPlayerView(@Nullable Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.videoDuration = BehaviorRelay.createDefault(0);
        this.videoPosition = BehaviorRelay.createDefault(0L);
        this.onBuffering = BehaviorRelay.create();
        this.onPause = BehaviorRelay.create();
        this.onStart = BehaviorRelay.create();
        this.onStop = BehaviorRelay.create();
        this.onCompletion = BehaviorRelay.create();
        this.onSeekingPause = BehaviorRelay.create();
        AdaptiveTrackSelection.Factory selectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(selectionFactory);
        SimpleExoPlayer createdPlayer = new SimpleExoPlayer.Builder(this.getContext()).setTrackSelector(trackSelector).build();
        this.player = createdPlayer;
        if (createdPlayer != null) {
            createdPlayer.addListener(new PlayerListener());
        }

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so a checked exception is thrown without
        // a throws clause; the return type only lets callers write throw, and no value is ever
        // returned.
        throw (T) thrown;
    }

    /**
     * Only onSeekProcessed() and onPlayerStateChanged() act; the other callbacks are left empty.
     */
    public final class PlayerListener implements Player.EventListener {

        @Override
        public void onTracksChanged(@Nullable TrackGroupArray trackGroups, @Nullable TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlaybackParametersChanged(@Nullable PlaybackParameters playbackParameters) {
        }

        @Override
        public void onTimelineChanged(@Nullable Timeline timeline, @Nullable Object manifest, int reason) {
        }

        @Override
        public void onPositionDiscontinuity(int playbackState) {

        }

        @Override
        public void onPlayerError(@Nullable ExoPlaybackException error) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onSeekProcessed() {
            // Runs after every completed seek, including the rewind in startPositionTimer, so a
            // seek ends with playWhenReady true even after pauseForSeeking.
            ExoPlayer currentPlayer = VideoPlayerView.this.player;
            if (currentPlayer != null) {
                currentPlayer.setPlayWhenReady(true);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            ExoPlayer player = VideoPlayerView.this.player;

            if (player != null) {
                // The cases use numeric playback states: 1 sends onPause and 2 sends onBuffering.
                switch(playbackState) {
                    case 1:
                        onPause.accept(player);
                        return;
                    case 2:
                        onBuffering.accept(player);
                        return;
                    case 3:
                        // In state 3 with playWhenReady false nothing is sent, which is why
                        // pausePlayback sends onPause itself.
                        if (playWhenReady) {
                            onStart.accept(player);
                            // Sent again on every such callback; getDuration() is cast to int, so values
                            // above Integer.MAX_VALUE wrap.
                            VideoPlayerView.this.getVideoDuration().accept((int)player.getDuration());
                        }
                        return;
                    case 4:
                        // onCompletion goes out before onPause, so a subscriber to both sees the
                        // completion first.
                        onCompletion.accept(player);
                        onPause.accept(player);
                        return;
                }
                // Any other state value is ignored.
                return;
            }
        }
    }
}
