/*
 * Drives an interview screen by turning the interview's questions into an ordered list of progress
 * items, choosing the first unfinished one and sending it to a PracticeCallback method picked by
 * its answer page type. Callers start with startNormalMode or startPracticeMode, which set the
 * practice flag, rebuild the list and select an item. goNext and saveAnswerAndAdvance then count
 * attempts, save and upload answers through InterviewDao and the UploadManager, and move on.
 * Several methods read the practice flag: in practice mode answers are not saved, items go to
 * onItemSelected, and getInterview returns the DAO's sample interview.
 */
package com.bramelor.newlassov2.viewModel.interview

import app.config.InterviewTimeCalculator
import app.interview.model.InterviewProgress
import app.practice.error.PracticeException
import app.practice.callback.PracticeCallback
import app.server.dao.AppProfileDao
import app.server.dao.InterviewDao
import app.progress.UploadManager
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.core.api.model.Interview
import com.bramelor.newlassov2.core.api.model.Question
import com.bramelor.newlassov2.model.AppProfile
import com.bramelor.newlassov2.viewModel.BaseInterviewViewModel

class InterviewViewModel : BaseInterviewViewModel() {
    /**
     * Items in display order. Consecutive questions of page type 1, 2 or 3 share one item, and
     * buildItems may insert single-question resume items.
     */
    private val items = ArrayList<InterviewProgress>()
    /**
     * The item being shown. Only moveToNextItem and resumeAtItem set it, and dispatchCurrentItem
     * requires it.
     */
    private var currentItem: InterviewProgress? = null
    /**
     * Normal-mode interview, loaded lazily by getInterview; a null result is looked up again on
     * the next call.
     */
    private var currentInterview: Interview? = null
    /**
     * Practice flag, false until a start method sets it.
     */
    private val practiceRelay = BehaviorRelay.createDefault(false)
    private var listener: UploadManager?=null
    private var view: PracticeCallback?=null
    // returns 0 when the item is not in the list
    private fun indexOfItem(item: InterviewProgress): Int {
        for ((index, it) in items.withIndex()) {
            if (it == item) {
                return index
            }
        }
        return 0
    }
    /**
     * In practice mode every item goes to onItemSelected. Otherwise page types 0, 1, 2 or 3, and
     * 10 each map to their own callback, and any other type sends nothing. Throws when no item is
     * current.
     */
    private fun dispatchCurrentItem() {
        val item = currentItem ?: throw RuntimeException("not null")
        // check practice mode
        if (practiceRelay.value == true) {
            view?.onItemSelected(item)
            return
        }
        // it is formal mode
        when (item.answerPageType) {
            0 ->
                view?.onAnswerCleared(item)
            1 ->
                view?.onQuestionLoaded(item)
            2, 3 ->
                view?.onAnswerChecked(item)
            10 ->
                view?.onAnswerSelected(item)
        }
    }

    private fun moveToNextItem() {
        // check question count
        if (items.size <= 0) {
            view?.onError(PracticeException.factory.create(PracticeException.ErrorType.NO_ANY_QUESTION, ""))
            return
        }
        // find a available question for interview
        var newCurrentItem: InterviewProgress? = null
        // Picks the first item in list order that is not finished. An item is finished when
        // overallAnswerStatus is not 0, or, for types 0, 2 and 3, when no attempts remain. Types
        // not listed are never chosen. The finally block reports elapsed time on every path below,
        // including the no-question error.
        try {
            for (item in items) {
                when (item.answerPageType) {
                    -9999 -> {
                        assert(false)
                        continue
                    }
                    10 -> {
                        val completed = item.overallAnswerStatus != 0
                        if (completed) {
                            continue
                        }
                        newCurrentItem = item
                        break
                    }
                    0 -> {
                        // An attempt remains while answerLimitCount exceeds answeredCount or the
                        // limit is -1. A limit of 3 with 2 answered leaves one attempt; with 3
                        // answered it leaves none. With no page config the item counts as
                        // finished.
                        val hasChance =
                                item.currentQuestion?.answerPageConfig?.let {
                                    (it.answerLimitCount - item.answeredCount > 0
                                            || it.answerLimitCount == -1)
                                } ?: false
                        val completed = !hasChance || item.overallAnswerStatus != 0
                        if (completed) {
                            continue
                        }
                        newCurrentItem = item
                        break
                    }
                    2, 3 -> {

                        // Attempts remain while limitedPeriod exceeds answeredCount or
                        // enableLimitedTime is anything other than 1; a missing options config
                        // counts as finished.
                        val hasChance =
                                item.optionsConfig?.let {
                                    (it.limitedPeriod - item.answeredCount > 0 || it.enableLimitedTime != 1)
                                } ?: false
                        val completed = !hasChance || item.overallAnswerStatus != 0
                        if (completed) {
                            continue
                        }
                        newCurrentItem = item
                        break
                    }
                    1 -> {

                        val completed = item.overallAnswerStatus != 0
                        if (completed) {
                            continue
                        }
                        newCurrentItem = item
                        break
                    }
                }
            }
            // update & view
            if (newCurrentItem != null) {
                currentItem = newCurrentItem
                // Page type 10 is set to answer status 2 and saved before it is shown. It skips
                // dispatchCurrentItem, so it reaches onAnswerSelected even in practice mode.
                if (newCurrentItem.answerPageType == 10) {
                    newCurrentItem.currentQuestion?.answerStatus = 2
                    InterviewDao.companion.getInstance().saveQuestion(newCurrentItem.currentQuestion!!)
                    view?.onAnswerSelected(newCurrentItem)
                    return
                }
                dispatchCurrentItem()
                return
            }
            // no question left
            view?.onError(PracticeException.factory.create(PracticeException.ErrorType.NO_ANY_QUESTION, ""))
        } finally {
            reportProgress()
        }
    }

    /**
     * Throws when there is no interview.
     */
    private fun buildItems() {
        val interview = requireNotNull(getInterview()) { "not null" }
        items.clear()
        var i=0
        // A run of consecutive questions of type 1, 2 or 3 becomes one item. Type 10 questions are
        // dropped, and every other question gets its own item. Null questions are replaced by a
        // default Question.
        while(i<interview.questions.size){
            val item= interview.questions[i]?: Question()
            if (item.answerPageType == 10) {
                i++
                continue // skip questions of this page type
            }
            if(item.answerPageType==1){
                val subList= ArrayList<Question>()
                for (j in i until interview.questions.size){
                    val question= interview.questions[j]?: Question()
                    if(question.answerPageType==1){
                        subList.add(question)
                    }else{
                        break
                    }
                }
                // Moves past the run. Together with the i++ below, types [1, 1, 0] give a grouped
                // item at i=0 and then the type-0 item at i=2.
                i+=subList.size-1
                items.add(InterviewProgress(interview,subList))
            }
            else if(item.answerPageType== 2){
                val subList= ArrayList<Question>()
                for (j in i until interview.questions.size){
                    val question= interview.questions[j]?: Question()
                    if(question.answerPageType==2){
                        subList.add(question)
                    }else{
                        break
                    }
                }
                i+=subList.size-1
                items.add(InterviewProgress(interview,subList))
            }
            else if(item.answerPageType==3){
                val subList= ArrayList<Question>()
                for (j in i until interview.questions.size){
                    val question= interview.questions[j]?: Question()
                    if(question.answerPageType==3){
                        subList.add(question)
                    }else{
                        break
                    }
                }
                i+=subList.size-1
                items.add(InterviewProgress(interview,subList))
            }else{
                items.add(InterviewProgress(interview, item))
            }

            i++
        }
        // patch more item for resume! Searching resume item by id and inserting to correct position.
        for ((_, currentItem) in items.toList().withIndex()) {
            when(currentItem.answerPageType) {
                1,
                2,
                3->
                    if (currentItem.overallAnswerStatus == 0) {
                        for(question in interview.questions){
                            if (currentItem.interruptResumeId == question.questionId) {
                                // need to insert before here.
                                question.answerStatus = 0
                                val resumeItemIndex = items.indexOf(currentItem)
                                // insert an item for resuming before the current one
                                items.add(resumeItemIndex, InterviewProgress(interview, question))
                            }
                        }

                    }
                else->{}
            }

        }

    }

    /**
     * Does nothing in practice mode, or when there is no interview or no current item.
     */
    fun saveAnswerAndAdvance() {
        // practice mode does not save answers
        if (practiceRelay.value == true) {
            return
        }
        val interview=getInterview()?:return
        val currentItem=this.currentItem?:return

        // Type 0 records answer status 1 and the profile's video size, saves the question, then
        // uploads it. Type 1 uploads every question in its group. Types 2 and 3 go straight to
        // advancing. A missing interview id is sent as an empty string.
        when(currentItem.answerPageType){
            0->{

                // 处理视频类型
                currentItem.currentQuestion?.answerStatus = 1
                currentItem.currentQuestion?.videoWidth = AppProfile.videoWidth
                currentItem.currentQuestion?.videoHeight = AppProfile.videoHeight
                currentItem.currentQuestion?.maskRealHeight = AppProfile.maskRealHeight
                InterviewDao.companion.getInstance().saveQuestion(currentItem.currentQuestion!!)
                listener?.submitAnswer(interview.interviewInfo?.interviewId?:"", currentItem.currentQuestion!!)
            }
            1 ->{
                for (question in currentItem.questions){
                    listener?.submitAnswer(interview.interviewInfo?.interviewId?:"", question)
                }
            }
        }
        // When the interview reports that all questions are completed, the view gets onRetry
        // instead of a new item.
        if (interview.isAllQuestionCompleted) {
            view?.onRetry()
            return
        }else{
            // normal mode, move to next question
            moveToNextItem()
        }
       
    }



    /**
     * Both start methods set the mode before buildItems, because getInterview, which buildItems
     * calls, picks the interview by mode.
     */
    fun startNormalMode() {
        practiceRelay.accept(false)
        buildItems()
        moveToNextItem()
    }
    fun startPracticeMode() {
        practiceRelay.accept(true)
        buildItems()
        moveToNextItem()
    }
    /**
     * Publishes the total answer time for the interview to the inherited elapsedTime relay; does
     * nothing without an interview.
     */
    fun reportProgress() {
        val interview= getInterview()
        interview?.let {
            val elapsed = InterviewTimeCalculator.Companion().getTotalAnswerTimeMs(it)
            elapsedTime.accept(elapsed)
        }

    }
    /**
     * Counts an attempt on the current question and saves it before branching, so the limit checks
     * below see the new count.
     */
    fun goNext() {

        val theCurrentItem=currentItem?:return
        theCurrentItem.currentQuestion?.let {
            it.answeredCount++
            InterviewDao.companion.getInstance().saveQuestion(it)
        }
        when(theCurrentItem.answerPageType){
            1->{
                // indexOfItem returns 0 for an item it cannot find, so such an item counts as last
                // only when the list holds exactly one item.
                val isLastItem = indexOfItem(theCurrentItem) == items.size - 1
                if(isLastItem){
                    view?.onStart()
                }else{
                    saveAnswerAndAdvance()
                }
            }
            2, 3 ->{
                saveAnswerAndAdvance()
            }
            10 -> {
                moveToNextItem()
            }
            else->{
                if (practiceRelay.value == true) {
                    view?.onStop()
                } else {
                    // -1 means infinite round
                    val atLimit = (theCurrentItem.answerLimitCount <= theCurrentItem.answeredCount) && (theCurrentItem.answerLimitCount != -1)
                    if (!atLimit) {
                        view?.onFinish()
                    } else {
                        if(theCurrentItem.answerLimitCount==1){
                            view?.onStart()
                        }else{
                            view?.onPause()
                        }
                    }
                }
            }
        }
    }

    /**
     * In practice mode this asks the DAO for the sample interview on every call and leaves the
     * cached interview untouched.
     */
    fun getInterview():Interview?{
        if(practiceRelay.value == true){
            return InterviewDao.companion.getInstance().createSampleInterview()
        }
        if (currentInterview==null){
            currentInterview=AppProfileDao.companion.getInstance().loadAppProfile().currentInterview
        }
        return currentInterview
    }
    fun getView()=view
    fun getListener()=listener
    /**
     * Counts one interruption on the current question, treating a null count as 0, and saves it.
     */
    fun onInterrupted() {

        val theCurrentItem=currentItem?:return
        assert(theCurrentItem.answerPageType == 0)
        theCurrentItem.currentQuestion?.interruptCount = (theCurrentItem.currentQuestion?.interruptCount ?: 0) + 1
        theCurrentItem.currentQuestion?.let{
            InterviewDao.companion.getInstance().saveQuestion(it)
        }
    }
    /**
     * Makes current the item whose questionId equals the current item's interruptResumeId; if none
     * matches, the current item stays. A completed interview sends onStart instead of showing the
     * item.
     */
    fun resumeAtItem() {
        val interview=getInterview()?:return
        val theCurrentItem=currentItem?:return
        val resumeId = theCurrentItem.interruptResumeId
        assert(resumeId!= "-1")
        for (item in items) {
            if (item.questionId == resumeId) {
                currentItem = item
                break
            }
        }
        // at the end of interview?
        if (interview.isAllQuestionCompleted) {
            view?.onStart()
            return
        }
        dispatchCurrentItem()
    }

    fun refresh() {
        dispatchCurrentItem()
    }

    init {
        // setListener gives the listener after construction.
        assert(listener==null)
    }
    fun setView(view: PracticeCallback?) {
        this.view=view
    }
    fun setListener(listener: UploadManager?) {
        this.listener=listener
    }
    /**
     * Only notifies the view; the reference stays until setView is called again.
     */
    fun detachView() {
        view?.onReset()
    }


}
