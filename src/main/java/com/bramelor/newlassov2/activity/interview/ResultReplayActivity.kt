/*
 * Plays back the recorded video of one interview question, found through the interview and
 * question ids passed as intent extras. onCreate closes the screen if the intent, the question or
 * its video file is missing. Otherwise it attaches the controller to the video view and starts
 * playing the file path. onPause stops the player and onResume resumes it, both through the view's
 * optional subView.
 */
package com.bramelor.newlassov2.activity.interview

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.view.UIVideoControlView
import app.server.dao.InterviewDao

class ResultReplayActivity: AppCompatActivity() {
    /**
     * Callers must put both ids as string extras under these keys.
     */
    companion object {
        const val argQuestionId = "ARG_QUESTION_ID"
        const val argInterviewRawId = "ARG_INTERVIEW_RAW_ID"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replay)
        if(intent == null){
            finish()
            return
        }
        intent?.let {
            val questionId = it.getStringExtra(argQuestionId)
            val interviewId = it.getStringExtra(argInterviewRawId)
            // A missing extra becomes an empty string, so findQuestion still runs, and a null
            // result closes the activity.
            val question = InterviewDao.companion.getInstance().findQuestion(interviewId ?: "", questionId ?: "")
                if(question == null) {
                    finish()
                    return
                }
            val videoFile = question.videoFile
            if(videoFile == null){
                finish()
                return
            }
            uiVideoControlView = findViewById(R.id.videoView)
            titleTag = findViewById(R.id.tvTitleTag)
            subTitle = findViewById(R.id.tvSubTitle)

            uiVideoControlView.controller = findViewById(R.id.controller)
            uiVideoControlView.subView?.playUrl(videoFile.filePath)

            findViewById<View>(R.id.btnNavBack).setOnClickListener {
                finish()
            }
        }

    }

    override fun onPause() {
        super.onPause()
        uiVideoControlView.subView?.stopPlayer()
    }

    override fun onResume() {
        super.onResume()
        uiVideoControlView.subView?.resumePlayer()
    }

    lateinit var titleTag: TextView
    lateinit var subTitle: TextView
    lateinit var uiVideoControlView: UIVideoControlView
}
