/*
 * Shows a panel at the bottom with either the face-check or the mic-check layout, sliding it up
 * from below the parent's bottom edge. Each show call inflates a layout and hands it to
 * addChildWithAnimation. If the panel already holds a child, that child slides out first, then is
 * swapped for the new one, then the panel slides back in. Each slide is an ObjectAnimator on
 * translationY wrapped in an Observable. Both use translationOffset, which is measured once at the
 * first layout.
 */
package com.bramelor.newlassov2.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.bramelor.newlassov2.R
import io.reactivex.Observable
import io.reactivex.functions.Consumer

/**
 * 用於檢查設置時，包含臉部，或麥克風 的显示区
 */
class UICheckingView : FrameLayout {

    /**
     * Milliseconds. It is read whenever an animator is built, so a change affects only the slides
     * created after it.
     */
    @JvmField var animationDuration: Long = 400

    /**
     * 隱藏時向下平移的距離，為父 View 高度減去自身頂部位置
     */
    private var translationOffset: Int = 0


    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    /**
     * With no child, the new view is added and slid in at once. Otherwise the hide slide must
     * finish first: on end (true) the old views are removed and the show slide runs. On cancel
     * (false) no swap happens and the old child stays pushed down.
     */
    private fun addChildWithAnimation(newChild: View) {
        if (childCount <= 0) {
            addView(newChild)
            createShowObservable().subscribe(ShowConsumer)
        } else {
            createHideObservable().flatMap {
                if (it) {
                    this.removeAllViews()
                    this.addView(newChild)
                    createShowObservable()
                } else {
                    Observable.just(false)
                }
            }.subscribe(HideConsumer)
        }
    }

    /**
     * Builds the slide from 0 down to translationOffset. The animator is created now, but the
     * listener is added and the start posted only when the Observable is subscribed. The
     * Observable emits true when the slide ends and false when it is cancelled.
     */
    private fun createHideObservable(): Observable<Boolean> {
        return ObjectAnimator.ofFloat(this, "translationY", 0f, translationOffset.toFloat()).also {
            it?.interpolator = DecelerateInterpolator()
            it?.duration = animationDuration
        }.let { animator ->
            Observable.create<Boolean> { s ->
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        s.onNext(true)
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        s.onNext(false)
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })
                // Posting makes the animator start on the view's UI thread. The listener is
                // attached before it starts, so the end or cancel signal reaches the subscriber.
                post {
                    animator.start()
                }
            }
        }
    }

    /**
     * Mirror of the hide slide, from translationOffset back to 0, with the same emit rules.
     */
    private fun createShowObservable(): Observable<Boolean> {
        return ObjectAnimator.ofFloat(this, "translationY", translationOffset.toFloat(), 0f).also {
            it?.interpolator = DecelerateInterpolator()
            it?.duration = animationDuration
        }.let { animator ->
            Observable.create<Boolean> { s ->
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        s.onNext(true)
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        s.onNext(false)
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })
                post {
                    animator.start()
                }
            }
        }
    }

    fun showFaceCheck() {
        LayoutInflater.from(context).inflate(R.layout.ui_checking_face, this, false).let {
            addChildWithAnimation(it)
        }
    }

    fun showMicCheck() {
        LayoutInflater.from(context).inflate(R.layout.ui_checking_mic, this, false).let {
            // Gives the volume widget a starting level of 75 before the view is inserted.
            it.findViewById<UIVolumeGroupView>(R.id.uiVolumeView).setDefaultValue(75)
            addChildWithAnimation(it)
        }
    }

    /**
     * Removes the children without animating and hides the view. translationY and
     * translationOffset keep their values.
     */
    fun reset() {
        removeAllViews()
        visibility = View.GONE
    }


    /**
     * Computes the offset on the first layout only, as long as it is still 0, and parks the view
     * there so it starts off-screen. Example: parent height 1920 and top 1400 give offset 520, so
     * the view's top sits at 1920. If the difference is 0, it is computed again on every layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val parent = parent as ViewGroup
        if (translationOffset == 0) {
            translationOffset = parent.height - top
            translationY = translationOffset.toFloat()
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * 忽略顯示動畫結果
     */
    private object ShowConsumer : Consumer<Boolean> {
        override fun accept(t: Boolean?) {

        }
    }

    /**
     * 忽略切換動畫結果
     */
    private object HideConsumer : Consumer<Boolean> {
        override fun accept(t: Boolean?) {
        }

    }
}
