/*
 * Custom FrameLayout that shows a recorded video inside a bubble. It has play, submit and retry
 * controls, a title, content text and a confirmation tip. initViews inflates the layout, binds
 * each child view to a field, and connects the media controller to the video control view. It then
 * subscribes to the player's start, pause and completion streams, so playback state decides which
 * controls are visible. Setting videoUrl starts playback. Attaching to a window fades out the
 * confirmation tip after a delay.
 */
package app.ui.video;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.video.VideoPlayerView;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.view.UIMediaControlView;
import com.bramelor.newlassov2.view.UIVideoControlView;

import com.google.android.exoplayer2.ExoPlayer;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VideoBubbleView extends FrameLayout {
    /**
     * Lookup cache keyed by view id, created lazily on first use by _$_findCachedViewById.
     */
    public HashMap _$_findViewCache;

    /**
     * Returns the child with id i, querying findViewById only on a cache miss. A null result is
     * stored too, but get returns null for it again, so a missing id is looked up afresh on every
     * call.
     */
    public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    /**
     * Empties the cache so later lookups query the view tree again. Needed after children are
     * replaced, because otherwise stale views would be returned.
     */
    public void _$_clearFindViewByIdCache() {
        if (this._$_findViewCache != null) {
            this._$_findViewCache.clear();
        }
    }

    /**
     * These fields are set in initViews, which every constructor calls, so the getters'
     * uninitialized checks only fire if a field was never bound.
     */
    @NotNull
    public TextView tvTitle;
    @NotNull
    public TextView tvContent;
    @NotNull
    public ImageView btnSubmit;
    @NotNull
    public ImageView imgPlay;
    @NotNull
    public TextView tvBubbleTip;
    @NotNull
    public ImageView btnRetry;
    @NotNull
    public UIMediaControlView controller;
    /**
     * Not exposed through accessors. Listeners and setVideoUrl use it to reach the player
     * sub-view, and onAttachedToWindow uses bubbleConfirmTip.
     */
    public UIVideoControlView videoView;
    public View bubbleConfirmTip;
    /**
     * Starts as an empty string. Only setVideoUrl changes it, and that also triggers playback.
     */
    @NotNull
    public String videoUrl = "";

    /**
     * All three constructors delegate to the matching FrameLayout constructor and then call
     * initViews, so the child views are bound before construction returns.
     */
    public VideoBubbleView(@Nullable Context context) {
        super(context);
        initViews();
    }

    public VideoBubbleView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoBubbleView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Order matters here. The fields must be bound before the controller is wired and before the
     * player streams are subscribed, since the callbacks use them.
     */
    private void initViews() {
        // Inflated with attachToRoot false and then added explicitly, so the layout's root becomes
        // this view's single child.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.ui_record_done_view, this, false);
        addView(view);
        // A tap anywhere on the bubble pauses the player when it is playing and otherwise calls
        // startPositionTimer. It does nothing while the video control view has no player sub-view.
        setOnClickListener(v ->
                {
                    VideoPlayerView videoPlayerView = videoView.getSubView();
                    VideoPlayerView playerView = videoPlayerView;
                    if (videoPlayerView != null) {
                        if (playerView.isPlaying()) playerView.pausePlayback(); else playerView.startPositionTimer();
                    }
                }
        );
        // Each lookup is checked through the Kotlin runtime, so a layout missing any of these ids
        // throws here during construction.
        View foundVideoView = findViewById(R.id.videoView);
        Intrinsics.checkExpressionValueIsNotNull(foundVideoView, "findViewById(R.id.videoView)");
        videoView = (UIVideoControlView) foundVideoView;
        View foundBubbleConfirmTip = findViewById(R.id.bubbleConfirmTip);
        Intrinsics.checkExpressionValueIsNotNull(foundBubbleConfirmTip, "findViewById(R.id.bubbleConfirmTip)");
        bubbleConfirmTip = foundBubbleConfirmTip;
        View foundTvTitle = findViewById(R.id.tvTitle);
        Intrinsics.checkExpressionValueIsNotNull(foundTvTitle, "findViewById(R.id.tvTitle)");
        tvTitle = (TextView) foundTvTitle;
        View foundTvContent = findViewById(R.id.tvContent);
        Intrinsics.checkExpressionValueIsNotNull(foundTvContent, "findViewById(R.id.tvContent)");
        tvContent = (TextView) foundTvContent;
        View foundBtnSubmit = findViewById(R.id.btnSubmit);
        Intrinsics.checkExpressionValueIsNotNull(foundBtnSubmit, "findViewById(R.id.btnSubmit)");
        btnSubmit = (ImageView) foundBtnSubmit;
        View foundImgPlay = findViewById(R.id.imgPlay);
        Intrinsics.checkExpressionValueIsNotNull(foundImgPlay, "findViewById(R.id.imgPlay)");
        imgPlay = (ImageView) foundImgPlay;
        View foundTvBubbleTip = findViewById(R.id.tvBubbleTip);
        Intrinsics.checkExpressionValueIsNotNull(foundTvBubbleTip, "findViewById(R.id.tvBubbleTip)");
        tvBubbleTip = (TextView) foundTvBubbleTip;
        View foundBtnRetry = findViewById(R.id.btnRetry);
        Intrinsics.checkExpressionValueIsNotNull(foundBtnRetry, "findViewById(R.id.btnRetry)");
        btnRetry = (ImageView) foundBtnRetry;
        View foundController = findViewById(R.id.controller);
        Intrinsics.checkExpressionValueIsNotNull(foundController, "findViewById(R.id.controller)");
        controller = (UIMediaControlView) foundController;
        UIVideoControlView videoControlView = videoView;
        if (videoControlView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("videoView");
        }
        // Hands the media controller to the video control view so playback controls are bound to
        // this player.
        videoControlView.setController(controller);
        ImageView imageView = imgPlay;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imgPlay");
        }
        // The play icon only calls startPositionTimer. It never pauses, unlike the tap handler on
        // the whole bubble.
        imageView.setOnClickListener((v) -> {
            VideoPlayerView subView = videoView.getSubView();
            if (subView != null) {
                subView.startPositionTimer();
            }
        });
        videoControlView = videoView;
        if (videoControlView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("videoView");
        }
        // Subscriptions are made only if the player sub-view and its stream exist at construction
        // time. A sub-view created later drives none of the visibility changes below, and the
        // subscriptions are not disposed here.
        VideoPlayerView playerView = videoControlView.getSubView();
        if (playerView != null) {
            Observable observable = playerView.getOnCompletion();
            if (observable != null) {
                observable.subscribe(new Consumer<ExoPlayer>() {
                    @Override
                    public final void accept(ExoPlayer it) {
                        // When playback completes, only the play icon is shown again (0 is
                        // View.VISIBLE). The other controls keep whatever state the last start or
                        // pause left.
                        imgPlay.setVisibility(0);
                    }
                }
                );
            }
        }



        videoControlView = videoView;
        if (videoControlView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("videoView");
        }
        playerView = videoControlView.getSubView();
        if (playerView != null) {
            Observable observable = playerView.getOnStart();
            if (observable != null) {
                observable.subscribe(new Consumer<ExoPlayer>() {
                    @Override
                    public final void accept(ExoPlayer it) {
                        // On start, the confirmation tip, submit, retry and play controls are set
                        // to GONE (8), and only the media controller stays visible.
                        bubbleConfirmTip.setVisibility(8);
                        controller.setVisibility(VISIBLE);
                        btnSubmit.setVisibility(8);
                        // tvRetry has no field and is looked up on every event, so this throws if
                        // the layout lacks that id.
                        View tvRetry = findViewById(R.id.tvRetry);
                        Intrinsics.checkExpressionValueIsNotNull(tvRetry, "findViewById<View>(R.id.tvRetry)");
                        tvRetry.setVisibility(8);
                        btnRetry.setVisibility(8);
                        imgPlay.setVisibility(8);
                    }
                }
                );
            }
        }

        videoControlView = videoView;
        if (videoControlView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("videoView");
        }
        playerView = videoControlView.getSubView();
        if (playerView != null) {
            Observable observable = playerView.getOnPause();
            if (observable != null) {
                observable.subscribe(new Consumer<ExoPlayer>() {
                    @Override
                    public final void accept(ExoPlayer it) {
                        // On pause, the start state is reversed: the controller is hidden, and
                        // submit, retry and play return. The confirmation tip stays gone.
                        controller.setVisibility(8);
                        btnSubmit.setVisibility(VISIBLE);
                        View tvRetry = findViewById(R.id.tvRetry);
                        Intrinsics.checkExpressionValueIsNotNull(tvRetry, "findViewById<View>(R.id.tvRetry)");
                        tvRetry.setVisibility(VISIBLE);
                        btnRetry.setVisibility(VISIBLE);
                        imgPlay.setVisibility(VISIBLE);
                    }
                }
                );
            }
        }


    }

    /**
     * Each getter throws if its field was never bound; otherwise it returns the bound view. Each
     * setter rejects null and only replaces the field. Listeners set up in initViews still act on
     * whatever view the field holds when they fire.
     */
    @NotNull
    public final TextView getTvTitle() {
        TextView textView = tvTitle;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
        }
        return textView;
    }

    public final void setTvTitle(@NotNull TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        tvTitle = textView;
    }

    @NotNull
    public final TextView getTvContent() {
        TextView textView = tvContent;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvContent");
        }
        return textView;
    }

    public final void setTvContent(@NotNull TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        tvContent = textView;
    }

    @NotNull
    public final ImageView getBtnSubmit() {
        ImageView imageView = btnSubmit;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSubmit");
        }
        return imageView;
    }

    public final void setBtnSubmit(@NotNull ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        btnSubmit = imageView;
    }

    @NotNull
    public final ImageView getImgPlay() {
        ImageView imageView = imgPlay;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imgPlay");
        }
        return imageView;
    }

    public final void setImgPlay(@NotNull ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        imgPlay = imageView;
    }

    @NotNull
    public final TextView getTvBubbleTip() {
        TextView textView = tvBubbleTip;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvBubbleTip");
        }
        return textView;
    }

    public final void setTvBubbleTip(@NotNull TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        tvBubbleTip = textView;
    }

    @NotNull
    public final ImageView getBtnRetry() {
        ImageView imageView = btnRetry;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnRetry");
        }
        return imageView;
    }

    public final void setBtnRetry(@NotNull ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        btnRetry = imageView;
    }

    @NotNull
    public final UIMediaControlView getController() {
        UIMediaControlView mediaControlView = controller;
        if (mediaControlView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
        }
        return mediaControlView;
    }

    public final void setController(@NotNull UIMediaControlView mediaControlView) {
        Intrinsics.checkParameterIsNotNull(mediaControlView, "<set-?>");
        controller = mediaControlView;
    }

    @NotNull
    public final String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Stores the URL and passes it straight to the player sub-view. If there is no sub-view yet,
     * the URL is only stored and nothing plays.
     */
    public final void setVideoUrl(@NotNull String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        videoUrl = value;
        UIVideoControlView videoControlView = videoView;
        if (videoControlView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("videoView");
        }
        VideoPlayerView playerView = videoControlView.getSubView();
        if (playerView != null) {
            playerView.playUrl(value);
        }

    }

    /**
     * Runs on every attach, so each reattach starts a new fade of the confirmation tip from fully
     * opaque.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = bubbleConfirmTip;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bubbleConfirmTip");
        }
        // Alpha goes from 1 to 0 over 500 ms after a 3000 ms delay, decelerating, so the tip is
        // transparent about 3.5 s after attach. Its visibility is not changed, so it keeps its
        // layout space.
        ObjectAnimator animatior = ObjectAnimator.ofFloat(view, "alpha", 1.0F, 0.0F);
        Intrinsics.checkExpressionValueIsNotNull(animatior, "animatior");
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        animatior.setInterpolator(interpolator);
        animatior.setDuration(500);
        animatior.setStartDelay(3000);
        animatior.start();
    }


}
