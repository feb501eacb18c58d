/*
 * Runs the interview upload screen. onCreate gives the UploadViewModel a Retrofit InterviewService
 * and an UploadListener, subscribes to its percent, remaining-time and size relays on the main
 * thread, and then starts the upload. The resumed flag links the lifecycle to alarms: they are
 * cancelled while the screen is visible, and scheduled again in onStop unless a successful upload
 * has cleared the flag. On success the listener deletes the local interview files, cancels the
 * alarms and opens FeedbackActivity. On failure it shows a dialog whose retry button calls
 * startUpload again.
 */
package com.bramelor.newlassov2.activity.interview

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.bramelor.newlassov2.LassoAlarmService
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.activity.main.WelcomeActivity
import com.bramelor.newlassov2.core.api.model.Interview
import com.bramelor.newlassov2.core.view.LassoUploadProgressBar
import com.bramelor.newlassov2.viewModel.UploadViewModel
import app.config.AppConfig
import app.config.RequestCodes
import app.interview.api.InterviewService
import app.ui.dialog.DialogButton
import app.ui.dialog.AlertDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.math.BigDecimal
import java.math.RoundingMode
import startActivityClearTop
import app.server.RetrofitFactory.createRetrofit

class UploadActivity : AppCompatActivity() {

	private lateinit var viewModel: UploadViewModel

	private lateinit var progressUpload: LassoUploadProgressBar

	/**
	 * Starts below any percent value, so the first emission, even 0, is drawn.
	 */
	private var lastProgress = -1

	private var resumed = false

	private val disposables = CompositeDisposable()

	/**
	 * Turns byte counts into megabytes that keep one decimal. For 2,560,000 bytes, dividing by
	 * 1,000,000 gives 2.56, which HALF_EVEN rounds to 2.6. A missing value counts as 0 and shows
	 * as 0.0.
	 */
	private fun updateUploadText() {
		val total = this.viewModel.uploadSize.value ?: 0L
		val totalBytesStr =
			BigDecimal(total).setScale(1, RoundingMode.HALF_UP).divide(BigDecimal(1000000.0), RoundingMode.HALF_EVEN)
		val uploaded = this.viewModel.completedSize.value ?: 0L
		val uploadedBytesStr =
			BigDecimal(uploaded).setScale(1, RoundingMode.HALF_UP).divide(BigDecimal(1000000.0), RoundingMode.HALF_EVEN)
		findViewById<TextView>(R.id.tvUploading).text = "${uploadedBytesStr.toDouble()} MB / ${totalBytesStr.toDouble()} MB"
	}

	@SuppressLint("CheckResult")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_result)
		this.progressUpload = findViewById(R.id.progressUpload)
		this.viewModel = ViewModelProviders.of(this).get(UploadViewModel::class.java)
		this.viewModel.uploader = createRetrofit().create(InterviewService::class.java)
		this.viewModel.callback = UploadListener(this)

		disposables.add(
		this.viewModel.percentRelay
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				// Progress only moves forward: if 40 arrives and then 35, the bar stays at 40.
				if (it > lastProgress) {
					lastProgress = it
					progressUpload.progress = it.toFloat()
				}
			}
		)

		disposables.add(
		this.viewModel.remainingSecondsRelay
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				val minute = it / 60L
				val second = it % 60L
				// 120 s gives only minutes ("2 …"), 45 s gives only seconds, and zero or negative
				// values show 0 seconds. Mixed values such as 125 s name both parts.
				val second_str: String = when {
					it <= 0L -> "0 " + getString(R.string.ui_interview_second)
					minute > 0L && second <= 0L -> "$minute " + getString(R.string.ui_interview_minute)
					second > 0L && minute <= 0L -> "$second " + getString(R.string.ui_interview_second)
					else -> "$minute " + getString(R.string.ui_interview_minute) +
						"$second " + getString(R.string.ui_interview_second)
				}
				findViewById<TextView>(R.id.tvProgressLabel).text = getString(R.string.ui_result_remainingSeconds, second_str)
			}
		)

		// Both size relays redraw the same label, so whichever changes refreshes the whole text.
		disposables.add(
		this.viewModel.uploadSize
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				this.updateUploadText()
			}
		)

		disposables.add(
		this.viewModel.completedSize
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				this.updateUploadText()
			}
		)
		this.viewModel.startUpload()
		// A maximum of 100 treats the relay values as percentages.
		progressUpload.max = 100
		progressUpload.progress = 0f
		// Autoplays the animated upload image from a raw resource through Fresco.
		findViewById<SimpleDraweeView>(R.id.imgGif).controller = Fresco.newDraweeControllerBuilder()
			.setUri(
				ImageRequestBuilder.newBuilderWithResourceId(R.raw.upload_w_3)
					.sourceUri
			)
			.setAutoPlayAnimations(true)
			.build()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Drops Fresco's in-memory images, then disposes the subscriptions so the relays no longer
		// write into this activity's views.
		Fresco.getImagePipeline().clearMemoryCaches()
		disposables.clear()
		viewModel.onDestroy()
	}

	override fun onResume() {
		super.onResume()
		// This flag pairs the alarms scheduled in onStop with the ones cancelled here.
		resumed = true
		// While the interview is still null, no alarms are cancelled here.
		val lassoCase = viewModel.interview
		if (lassoCase != null) {
			LassoAlarmService.cancelAlarms(lassoCase, this)
		}
	}

	/**
	 * onStop schedules the alarms only after an onResume, and not after a finished upload has
	 * cleared the flag.
	 */
	override fun onStop() {
		super.onStop()
		if (resumed) {
			resumed = false
			val lassoCase = viewModel.interview
			if (lassoCase != null) {
				LassoAlarmService.scheduleAlarms(lassoCase, this)
			}
		}
	}

	/**
	 * Carries the view model's results back to the activity. The dialog field is shared by
	 * repeated onProgress calls.
	 */
	class UploadListener(private val activity: UploadActivity) : UploadViewModel.UploadCallback {

		/**
		 * Kept as a field so onProgress can check whether it is already showing.
		 */
		private var dialog = AlertDialog(activity)

		override fun onFinished(interview: Interview?, error: Throwable?) {
			// A null error means the upload succeeded.
			if (error == null) {
				// Clearing the flag stops onStop from scheduling alarms again for the finished
				// interview, whose alarms are cancelled below.
				activity.resumed = false
				// Without an interview id, the method returns before cleanup, alarm cancelling and
				// navigation.
				val interviewId = activity.viewModel.interviewId ?: return
				try {
					val interviewFolder = (AppConfig.instanceHolder.value as AppConfig).getInterviewFile(interviewId, activity)
					if (interviewFolder.exists()) {
						// Only plain files directly in the folder are deleted. The folder delete
						// then succeeds only if nothing else remains in it.
						val files = interviewFolder.listFiles()
						for (f in files!!) {
							if (f.isFile) {
								f.delete()
							}
						}
					}
					interviewFolder.delete()
				} catch (e: Exception) {
					e.printStackTrace()
				}

				if (interview != null) {
					LassoAlarmService.cancelAlarms(interview, activity)
				}
				// Opens the feedback screen and clears the activities above it in the back stack.
				activity.startActivityClearTop(FeedbackActivity::class.java)
			} else {
				activity.runOnUiThread {
					// Unlike onProgress, each failure here builds a new dialog.
					val dialog = AlertDialog(activity)
					val retry = DialogButton(
						DialogButton.ButtonType.DEFAULT, activity.getString(R.string.ui_alertAction_retry)
					) {
						activity.viewModel.startUpload()
					}
					dialog.message = activity.getString(R.string.ui_alertMessage_requestApiErrorMessage)
					dialog.title = activity.getString(R.string.ui_alertMessage_requestApiErrorTitle)
					dialog.addButton(retry)
					dialog.show()
				}
			}
		}

		/**
		 * Reports a failed part of the upload with its error code and lets the user retry or
		 * leave.
		 */
		override fun onProgress(errorCode: Int) {
			activity.runOnUiThread {
				if (dialog.showing) {
					return@runOnUiThread // 已經有dialog顯示，不重複顯示
				}

				val retry = DialogButton(
					DialogButton.ButtonType.DEFAULT, activity.getString(R.string.ui_result_uploadQuestionFailBtnTitle)
				) {
					activity.viewModel.startUpload()
				}
				// Appends the code to the title, so support can read it from the screen.
				dialog.title = activity.getString(R.string.ui_result_uploadQuestionFailTitle) + "($errorCode)"
				val confirm = DialogButton(
					DialogButton.ButtonType.DEFAULT, activity.getString(R.string.ui_alertAction_confirm)
				) {
					activity.runOnUiThread {
						// Confirming leaves the upload and returns to the welcome screen, clearing
						// the activities above it.
						activity.startActivityClearTop(WelcomeActivity::class.java)
					}
				}
				// These codes mean the recorded file itself cannot be uploaded, so retrying is not offered
				if(errorCode == RequestCodes.getInvalidFileCode() || errorCode == RequestCodes.getBrokenFileCode()) {
					dialog.message = activity.getString(R.string.ui_result_uploadQuestionInvalidFile)
					dialog.addButton(confirm)
				}
				else {
					dialog.message = activity.getString(R.string.ui_result_uploadQuestionFailMessage)
					dialog.addButton(retry)
				}

				dialog.show()
			}
		}
	}
}
