/*
 * Screen listing the stored interviews held by WelcomeViewModel. onCreate gives the view model its
 * Retrofit services and a navigation listener, attaches an adapter that reads rows straight from
 * the view model, subscribes to its count and error relays, then shows any error code passed in
 * the launch intent. Every onResume reloads the interviews, and each count emission redraws the
 * whole list. Tapping a row hands that interview to the view model, whose answer comes back as a
 * navigation call, a message, or an error relay that opens a warning dialog.
 */
package com.bramelor.newlassov2.activity.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.interview.api.InterviewService
import app.interview.api.InvitationApi
import app.ui.dialog.AlertDialog
import app.ui.dialog.DialogButton
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.activity.interview.UploadActivity
import com.bramelor.newlassov2.viewModel.WelcomeViewModel
import io.reactivex.disposables.CompositeDisposable
import app.server.RetrofitFactory.createRetrofit
import startActivity

/**
 * Lists the stored active interviews. Tapping one refetches it through the view model, which then
 * leads to IntroductionActivity or UploadActivity, or to the dialog of the error it met.
 */
class WelcomeActivity : AppCompatActivity() {

    private lateinit var viewModel: WelcomeViewModel
    private val disposables = CompositeDisposable()

    /**
     * Holds no data: the count and every row are read from the view model at the moment of each
     * call, so the list is redrawn only when interviewCountRelay notifies it.
     */
    class InterviewAdapter(private val viewModel: WelcomeViewModel) : RecyclerView.Adapter<InterviewViewHolder>() {

        override fun onBindViewHolder(holder: InterviewViewHolder, position: Int) {
            val interview = viewModel.getInterviewAt(position)
            // A missing interview or job info shows empty text rather than failing.
            holder.view.findViewById<TextView>(R.id.tvCompanyTitle).text = interview?.jobInfo?.company ?: ""
            holder.view.findViewById<TextView>(R.id.tvOpening).text = interview?.jobInfo?.jobTitle ?: ""
            holder.view.setOnClickListener {
                // The position is read again at click time because the bound position can be
                // outdated after the list changes; a position with no interview does nothing.
                viewModel.getInterviewAt(holder.adapterPosition)?.let { viewModel.selectInterview(it) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterviewViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_welcome_interview, parent, false)
            return InterviewViewHolder(view)
        }

        override fun getItemCount(): Int = viewModel.interviews.size
    }

    class InterviewViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private fun showDialog(title: String, message: String) {
        /**
         * Each call builds and shows a new dialog with a single confirm button whose callback is
         * empty.
         */
        val builder = AlertDialog(this)
        builder.title = title
        builder.message = message
        builder.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
        builder.show()
    }

    /**
     * The error that RootApplication restarted the app with, shown as InviteActivity shows it.
     */
    private fun handleIntentExtras() {
        // A missing intent and a missing extra both give -1.
        val code = intent?.getIntExtra(InviteActivity.SHOW_ERROR_KEY, -1) ?: -1
        // Listed codes map to their own messages; any other code above 90000 gets the generic
        // retry message plus the number, so 99999 shows that message followed by ": 99999". Codes
        // up to 90000, including -1, return without a dialog.
        val message = when (code) {
            99203 -> getString(R.string.ui_alertMessage_apierror_99203)
            99204 -> getString(R.string.ui_alertMessage_apierror_99204)
            99206 -> getString(R.string.ui_alertMessage_apierror_99206)
            99208 -> getString(R.string.ui_alertMessage_apierror_99208)
            else -> if (code > 90000) getString(R.string.ui_interview_retryUnknowErrorMessage) + ": " + code else return
        }
        showDialog(getString(R.string.ui_alertMessage_warningTitle), message)
    }

    @SuppressLint("CheckResult")
    private fun observeViewModel(adapter: InterviewAdapter) {
        // Any count emission redraws every row; the emitted value itself is not used.
        disposables.add(viewModel.interviewCountRelay.subscribe { adapter.notifyDataSetChanged() })

        disposables.add(viewModel.pendingErrorRelay.subscribe {
            showDialog(getString(R.string.ui_alertMessage_warningTitle), getString(R.string.ui_alertMessage_apierror_99206))
        })
        disposables.add(viewModel.expiredErrorRelay.subscribe {
            showDialog(getString(R.string.ui_alertMessage_warningTitle), getString(R.string.ui_alertMessage_apierror_99203))
        })
        disposables.add(viewModel.cancelledRelay.subscribe {
            showDialog(getString(R.string.ui_alertMessage_warningRejectTitle), getString(R.string.ui_alertMessage_apierror_99204))
        })
        // The status error reuses the pending message but with the invite error title.
        disposables.add(viewModel.interviewStatusRelay.subscribe {
            showDialog(getString(R.string.ui_invite_errorTitle), getString(R.string.ui_alertMessage_apierror_99206))
        })
        disposables.add(viewModel.lockedRelay.subscribe {
            showDialog(getString(R.string.ui_alertMessage_warningTitle), getString(R.string.ui_alertMessage_apierror_99208))
        })
        disposables.add(viewModel.failureRelay.subscribe {
            showDialog("Error", getString(R.string.ui_alertMessage_requestUnknowError))
        })
        disposables.add(viewModel.networkErrorRelay.subscribe {
            showDialog(getString(R.string.ui_alertMessage_warningTitle), getString(R.string.ui_alertMessage_noNetworking))
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        viewModel = ViewModelProviders.of(this).get(WelcomeViewModel::class.java)
        // The two services come from separate createRetrofit calls, and both are set before
        // onResume triggers the first load.
        viewModel.interviewStore = createRetrofit().create(InvitationApi::class.java)
        viewModel.interviewApi = createRetrofit().create(InterviewService::class.java)
        viewModel.navigationListener = object : WelcomeViewModel.NavigationListener {
            override fun onInterviewPending() {
                // These navigations use the plain start, so Back returns to this list.
                this@WelcomeActivity.startActivity(IntroductionActivity::class.java)
            }

            override fun onAllQuestionsCompleted() {
                this@WelcomeActivity.startActivity(UploadActivity::class.java)
            }

            override fun onMessage(message: String) {
                showDialog(getString(R.string.ui_alertMessage_warningTitle), message)
            }
        }

        // The adapter is attached before anything is loaded; getItemCount reports whatever list
        // the view model holds until the count relay fires.
        val adapter = InterviewAdapter(viewModel)
        val listInterview = findViewById<RecyclerView>(R.id.listInterview)
        listInterview.layoutManager = LinearLayoutManager(this)
        listInterview.adapter = adapter

        // Subscriptions are in place before onResume starts the first load.
        observeViewModel(adapter)
        handleIntentExtras()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the list after returning from IntroductionActivity
        // or UploadActivity.
        viewModel.loadInterviews()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }
}
