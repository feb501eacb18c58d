/*
 * Shows one recorded answer as a rounded thumbnail of its local video, a label with its 1-based
 * question number and text, and its formatted duration. The child views are looked up in
 * onFinishInflate, so the cell must be inflated from a layout with those ids before bindQuestion
 * runs, or the lateinit fields throw. bindQuestion subscribes to a BehaviorRelay, which replays
 * its latest Question at once, and every later emission refreshes all three views.
 */
package com.bramelor.newlassov2.view.interview

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.core.api.model.Question
import app.config.DisplayUtils
import io.reactivex.disposables.CompositeDisposable
import java.io.File

class UIInterviewResultCell : FrameLayout {

    constructor(context: Context?): super(context)
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int):
            super(context, attrs, defStyleAttr)
    @TargetApi(23)
    constructor(context: Context?, attrs: AttributeSet?,
                defStyleAttr: Int, defStyleRes: Int):
            super(context, attrs, defStyleAttr, defStyleRes)

    lateinit var imgThumbnail: ImageView
    lateinit var tvContent: TextView
    lateinit var tvAnsTime: TextView
    /**
     * Holds only the current relay subscription, and it is emptied at the start of each
     * bindQuestion.
     */
    private val disposables = CompositeDisposable()

    private fun bindViews() {
        imgThumbnail = findViewById(R.id.imgThumbnail)
        tvContent = findViewById(R.id.tvContent)
        tvAnsTime = findViewById(R.id.tvAnsTime)
    }


    override fun onFinishInflate() {
        super.onFinishInflate()

        bindViews()
    }

    fun bindQuestion(question: BehaviorRelay<Question>) {

        // Clearing first makes sure a reused cell stops reacting to a relay it was bound to
        // before.
        disposables.clear()
        disposables.add(question.subscribe {

            // The image is center-cropped before the corners are rounded, with a radius of 8dp in
            // pixels, for example 16px at density 2.
            val options = RequestOptions()
                    .transforms(
                            CenterCrop(),
                            RoundedCorners(DisplayUtils.Companion().dpToPx(context, 8f).toInt())
                    )

            options.placeholder(ContextCompat.getDrawable(context, R.mipmap.cloud_upload_simple_line_icons))

            // If a Question has a null videoFile, the `!!` throws NullPointerException inside the
            // subscriber. thumbnail(0.1f) shows a copy at a tenth of the size while the full image
            // loads.
            Glide.with(context)
                    .load(File(it.videoFile!!.filePath))
                    .thumbnail(0.1f)
                    .apply(options)
                    .into(imgThumbnail)


            // questionOrder is 0-based, so order 0 shows as 題目1, followed by the question text on
            // the next line.
            tvContent.text = StringBuilder().append("題目")
                    .append(it.questionOrder+1)
                    .append('\n')
                    .append(it.questionContent)
                    .toString()

            // The duration is cut to an Int before formatMs formats it.
            tvAnsTime.text = DisplayUtils.Companion().formatMs(it.getVideoDuration().toInt())

        })
    }
}
