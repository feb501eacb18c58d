/*
 * Runs the recording screen for an interview question: a header, a volume meter, a countdown ring
 * with a time label, a blinking recording dot, a light mask with its switch image, and stop and ok
 * controls. The constructors inflate ui_record_view and ui_record_header and bind each child. A
 * caller then moves the screen between states: resetUI for idle, showRecordingState while
 * recording, showAlertStyle to enlarge the label and dot, and showResultState when done. Two
 * animators are held in fields so later calls can cancel them: dotAnimator for the blink and
 * lightAnimator for the mask fade.
 */
package app.ui.interview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.core.view.CircleProgressBar;
import com.bramelor.newlassov2.view.UIVolumeGroupView;

import app.config.DisplayUtils;
import app.config.AppConfig;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecordView extends FrameLayout {

  @NotNull
  public FrameLayout headerLayout;
  public TextView readyText;
  public View lightMask;
  public UIVolumeGroupView volumeView;
  public View timesLayout;
  public View recordingBg;
  public TextView timeLabel;
  public ImageView recordingDot;
  public CircleProgressBar countDownBar;
  public TextView questionTitle;
  public TextView questionContent;
  public View buttonsLayout;
  @NotNull
  public ImageView imgLight;
  @NotNull
  public ImageView btnStopRecord;
  @NotNull
  public View frameBubble;
  public ImageView okImage;

  /**
   * Set by playLightOn and cancelled by stopLight; each playLightOn call puts a new animator here.
   */
  public Animator lightAnimator;
  /**
   * Time label sizes in sp: resetUI applies the normal size (16 by default) and showAlertStyle the
   * alert size (20 by default).
   */
  public float labelRecordingTimeNormalFontSize = 16;
  public float labelRecordingTimeAlertFont = 20;

  @NotNull
  public final ImageView getBtnStopRecord() {
    return this.btnStopRecord;
  }

  public final void setBtnStopRecord(@NotNull ImageView button) {
    btnStopRecord = button;
  }

  public void setQuestionIndex(int index) {
    // Pads to at least two digits, so index 7 shows as "07".
    String indexText = String.format("%02d", index);
    this.questionTitle.setText(indexText);
  }

  public void setQuestionContent(@NotNull String content) {
    this.questionContent.setText(content);
  }

  public final float getLabelRecordingTimeAlertFont() {
    return this.labelRecordingTimeAlertFont;
  }

  public final void setLabelRecordingTimeAlertFont(float size) {
    labelRecordingTimeAlertFont = size;
  }

  public final float getLabelRecordingTimeNormalFontSize() {
    return this.labelRecordingTimeNormalFontSize;
  }

  public final void setLabelRecordingTimeNormalFontSize(float size) {
    labelRecordingTimeNormalFontSize = size;
  }

  @NotNull
  public final ImageView getImgLight() {
    return this.imgLight;
  }

  public final void setImgLight(@NotNull ImageView image) {
    imgLight = image;
  }

  /**
   * Created on first use by findCachedViewById and keyed by the boxed view id; a value may be null
   * when no view matched.
   */
  public HashMap viewCache;

  public void clearCache() {
    HashMap cache = this.viewCache;
    if (cache != null) {
      cache.clear();
    }
  }

  // Looks a view up by id once and keeps it for later calls.
  public View findCachedViewById(int Id) {
    if(this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    // A stored null counts as a miss, so an id that matched no view is searched again on every
    // call.
    View view = (View) this.viewCache.get(Id);
    if(view == null) {
      view = this.findViewById(Id);
      this.viewCache.put(Id, view);
    }
    return view;
  }

  private void initViews() {
    LayoutInflater inflater = LayoutInflater.from(this.getContext());
    // attachToRoot is false, so the returned root is added by hand as this view's child before any
    // lookup runs.
    View layout = inflater.inflate(R.layout.ui_record_view, this, false);
    this.addView(layout);

    View recordTitle = this.findViewById(R.id.headerLayout);
    this.headerLayout = (FrameLayout)recordTitle;

    // The header content is attached inside headerLayout before the lookups below, so views from
    // it can be found by id as well.
    View test = inflater.inflate(R.layout.ui_record_header, this, false);
    this.headerLayout.addView(test);

    recordTitle = this.findViewById(R.id.tvReady);
    this.readyText = (TextView)recordTitle;
    recordTitle = this.findViewById(R.id.viewLightMask);
    this.lightMask = recordTitle;
    recordTitle = this.findViewById(R.id.uiVolumeView);
    this.volumeView = (UIVolumeGroupView)recordTitle;
    recordTitle = this.findViewById(R.id.layoutTimes);
    this.timesLayout = recordTitle;
    recordTitle = this.findViewById(R.id.recordingBgView);
    this.recordingBg = recordTitle;
    recordTitle = this.findViewById(R.id.tvTimeLabel);
    this.timeLabel = (TextView)recordTitle;

    recordTitle = this.findViewById(R.id.btnStopRecord);
    this.btnStopRecord = (ImageView)recordTitle;

    recordTitle = this.findViewById(R.id.imgRecordDot);
    this.recordingDot = (ImageView)recordTitle;
    recordTitle = this.findViewById(R.id.progressCountDown);
    this.countDownBar = (CircleProgressBar)recordTitle;

    recordTitle = this.findViewById(R.id.tvQuestionTitle);
    this.questionTitle = (TextView)recordTitle;

    recordTitle = this.findViewById(R.id.tvQuestionContent);
    this.questionContent = (TextView)recordTitle;

    recordTitle = this.findViewById(R.id.imgOk);
    this.okImage = (ImageView)recordTitle;
    recordTitle = this.findViewById(R.id.imgLight);
    this.imgLight = (ImageView)recordTitle;

    recordTitle = this.findViewById(R.id.layoutBtns);
    this.buttonsLayout = recordTitle;
    recordTitle = this.findViewById(R.id.frameBubble);
    this.frameBubble = recordTitle;

    // Starting state: the ok image is disabled, and the bubble is GONE, so it takes no space in
    // the layout.
    this.okImage.setEnabled(false);
    this.frameBubble.setVisibility(View.GONE);
  }

  public ObjectAnimator dotAnimator;

  // Fades the recording dot in and out until stopped.
  private void startDotBlink() {
    // Any earlier blink is cancelled first, so only one animator drives the dot's alpha.
    if (this.dotAnimator != null) {
      ObjectAnimator previous = this.dotAnimator;
      if (this.dotAnimator != null) {
        previous.cancel();
      }
    }

    ObjectAnimator animator = ObjectAnimator.ofFloat(this.recordingDot, "alpha", new float[]{1.0F, 0.0F});
    this.dotAnimator = animator;
    if (this.dotAnimator != null) {
      animator.setInterpolator(new DecelerateInterpolator());
    }

    if (this.dotAnimator != null) {
      // -1 is ValueAnimator.INFINITE. With REVERSE, the alpha goes from 1 to 0 and back, 900 ms
      // each way, until a cancel stops it.
      animator.setRepeatCount(-1);
    }

    if (this.dotAnimator != null) {
      animator.setRepeatMode(ValueAnimator.REVERSE);
    }

    if (this.dotAnimator != null) {
      animator.setDuration(900L);
    }

    if (this.dotAnimator != null) {
      animator.start();
    }
  }

  private void stopDotBlink() {
    // Does nothing if no blink was ever started.
    ObjectAnimator animator = this.dotAnimator;
    if (animator != null) {
      animator.cancel();
    }
  }

  public final void showRecordingState() {
    this.imgLight.setEnabled(true);
    // 0 is View.VISIBLE; the stop button and the time row appear before the blink starts.
    this.btnStopRecord.setVisibility(0);
    this.btnStopRecord.setEnabled(true);
    this.timesLayout.setVisibility(0);
    this.startDotBlink();
  }

  public final void setVolume(int volume) {
    this.volumeView.setVolumeLevelAnimated(volume);
  }

  public final void showReadyText(@NotNull String text) {
    this.readyText.setText(text);
    // The text starts fully opaque and fades linearly to invisible over one second, so it shows
    // only briefly.
    ObjectAnimator animator = ObjectAnimator.ofFloat(this.readyText, "alpha", new float[]{1.0F, 0.0F});
    animator.setDuration(1000L);
    animator.setInterpolator(new LinearInterpolator());
    animator.start();
  }

  @NotNull
  public final View getFrameBubble() {
    return this.frameBubble;
  }

  public final void setFrameBubble(@NotNull View view) {
    frameBubble = view;
  }

  @NotNull
  public final FrameLayout getHeaderLayout() {
    return this.headerLayout;
  }

  public final void setHeaderLayout(@NotNull FrameLayout layout) {
    headerLayout = layout;
  }

  public final void resetUI() {
    // Unit 2 is TypedValue.COMPLEX_UNIT_SP. The dot returns to an 8 dp square, and the int cast
    // truncates the pixel size from dpToPx.
    this.timeLabel.setTextSize(2, this.labelRecordingTimeNormalFontSize);
    final ViewGroup.LayoutParams layoutParams = this.recordingDot.getLayoutParams();
    DisplayUtils.Companion displayUtils = DisplayUtils.Companion;
    layoutParams.width = (int)displayUtils.dpToPx(this.getContext(), 8.0F);
    displayUtils = DisplayUtils.Companion;
    layoutParams.height = (int)displayUtils.dpToPx(this.getContext(), 8.0F);
    this.recordingDot.setLayoutParams(layoutParams);
    this.recordingDot.setAlpha(1.0F);
    this.readyText.setAlpha(0.0F);
    this.lightMask.setAlpha(0.0F);
    this.imgLight.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.mipmap.img_light_off));
    // 8 is View.GONE. The buttons show, while the time row and the ok image leave the layout until
    // showRecordingState or showResultState brings them back.
    this.buttonsLayout.setVisibility(0);
    this.timesLayout.setVisibility(8);
    this.okImage.setVisibility(8);
    this.countDownBar.setProgress(0.0F);
    this.volumeView.setDefaultValue(0);
    // The blink is cancelled after the dot's alpha has been set back to 1.
    this.stopDotBlink();
  }

  public final void showResultState() {
    // Hides both the time row and the buttons so only the ok image remains, and clears the light
    // mask.
    this.timesLayout.setVisibility(8);
    this.buttonsLayout.setVisibility(8);
    this.okImage.setVisibility(0);
    this.lightMask.setAlpha(0.0F);
  }

  public final void playLightOn(long duration, boolean fromCameraButton) {
    // A camera-button request turns the AppConfig light switch off before the fade starts;
    // stopLight turns it back on for the same flag.
    if (fromCameraButton) {
      AppConfig.Companion.getInstance().turnLightSwitchOff();
    }

    // The mask fades from transparent to opaque over the given duration, with a linear
    // interpolator set below.
    Animator animator = ObjectAnimator.ofFloat(this.lightMask, "alpha", new float[]{0.0F, 1.0F});
    this.lightAnimator = animator;
    if (animator != null) {
      // The switch image becomes the on drawable only when the fade ends. Android also calls
      // onAnimationEnd when a running animator is cancelled, so a cancelled fade sets the on image
      // too.
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationRepeat(@Nullable Animator animation) {
        }

        @Override
        public void onAnimationEnd(@Nullable Animator animation) {
          RecordView.this.getImgLight().setImageDrawable(
            ContextCompat.getDrawable(RecordView.this.getContext(), R.mipmap.img_light_on));
        }

        @Override
        public void onAnimationCancel(@Nullable Animator animation) {
        }

        @Override
        public void onAnimationStart(@Nullable Animator animation) {
        }
      });
    }

    Animator current = this.lightAnimator;
    if (current != null) {
      current.setDuration(duration);
    }

    current = this.lightAnimator;
    if (current != null) {
      current.setInterpolator(new LinearInterpolator());
    }

    current = this.lightAnimator;
    if (current != null) {
      current.start();
    }
  }

  public final void stopLight(boolean fromCameraButton) {
    // Cancels only while the animator runs; when the field is null the inner check skips the
    // cancel.
    if (this.lightAnimator == null || this.lightAnimator.isRunning()) {
      Animator animator = this.lightAnimator;
      if (animator != null) {
        animator.cancel();
      }
    }

    if (fromCameraButton) {
      AppConfig.Companion.getInstance().turnLightSwitchOn();
    }

    // This runs after the cancel, whose onAnimationEnd has just set the on image, so the off image
    // is what stays.
    this.imgLight.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.mipmap.img_light_off));
    this.lightMask.setAlpha(0.0F);
  }

  public final void setTotalTime(int totalTime) {
    // Sets the ring's maximum, and setExecutionTime sets its progress value on the same bar.
    this.countDownBar.setMax(totalTime);
  }

  public final void setExecutionTime(int executionTime) {
    this.countDownBar.setProgress(executionTime);
  }

  public final void setRemainingTime(int remainingTime) {
    // The label shows the remaining time while the ring tracks the execution time; each value
    // comes in through its own call.
    this.timeLabel.setText(DisplayUtils.Companion.formatMs(remainingTime));
  }

  public final void showAlertStyle() {
    // Raises the label to the alert size and the dot to a 12 dp square; resetUI is what returns
    // them to the normal size and 8 dp.
    this.timeLabel.setTextSize(2, this.labelRecordingTimeAlertFont);
    final ViewGroup.LayoutParams layoutParams = this.recordingDot.getLayoutParams();
    DisplayUtils.Companion displayUtils = DisplayUtils.Companion;
    layoutParams.width = (int)displayUtils.dpToPx(this.getContext(), 12.0F);
    displayUtils = DisplayUtils.Companion;
    layoutParams.height = (int)displayUtils.dpToPx(this.getContext(), 12.0F);
    this.recordingDot.setLayoutParams(layoutParams);

  }

  public RecordView(@Nullable Context context) {
    super(context);
    // Each constructor calls initViews, so the bound fields are set before any other method runs.
    this.initViews();
  }

  public RecordView(@Nullable Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    this.initViews();
  }

  public RecordView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.initViews();
  }
}
