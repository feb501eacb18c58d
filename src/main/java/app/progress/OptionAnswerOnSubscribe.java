/*
 * Uploads an option-type answer when its Flowable is subscribed. It builds one selection entry per
 * option and posts them with the question's ids; on a success code it emits 1000000, marks the
 * question status 2 and saves it. The work holds UploadManager's static shared lock, so it does
 * not overlap another upload body holding that lock. The relay keyed by the question id is removed
 * in every outcome. On the normal path the subscription held in resultRef is deleted from the
 * manager's disposables before completing.
 */
package app.progress;

import com.bramelor.newlassov2.core.api.model.Option;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.service.QuestionStatusRequest;

import app.interview.api.InterviewService;
import app.interview.model.ApiResponse;
import app.server.dao.InterviewDao;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.jvm.internal.Ref;

import org.jetbrains.annotations.NotNull;

import app.server.RetrofitFactory;

final class OptionAnswerOnSubscribe implements FlowableOnSubscribe<Integer> {
   private final String interviewId;
   private final UploadManager manager;
   private final Question question;
   private final Ref.ObjectRef resultRef;

   @Override
   public final void subscribe(@NotNull FlowableEmitter<Integer> it) {

      try {
         InterviewService service = RetrofitFactory.createRetrofit(30L).create(InterviewService.class);
         synchronized(UploadManager.getSharedLock()) {
            ArrayList answerOptionList = new ArrayList();
            Iterator optionIterator = this.question.getOptions().iterator();

            while(optionIterator.hasNext()) {
               Option option = (Option)optionIterator.next();
               String optionId = option.getOptionId();
               // Options without an id are skipped, and every option that has an id is sent with
               // isSelect true.
               if (optionId != null) {
                  HashMap selection = new HashMap();
                  selection.put("optionId", optionId);
                  selection.put("isSelect", Boolean.TRUE);
                  answerOptionList.add(selection);
               }
            }

            // blockingFirst makes this I/O thread wait for the answer call; the two empty strings
            // fill the places where the video upload passes its blob name and crop spec.
            ApiResponse response = (ApiResponse)RetrofitFactory.handleErrors(RetrofitFactory.handleResult(service.uploadAnswer(new QuestionStatusRequest(this.interviewId, this.question.getQuestionId(), this.question.getAnswerPageType(), "", "", answerOptionList)))).blockingFirst();
            // A non-success code emits nothing and leaves the answer status unchanged, and the
            // flowable then just completes.
            if (response.getCode() == ApiResponse.SUCCESS_CODE && !it.isCancelled()) {
               it.onNext(1000000);
               this.question.setAnswerStatus(2);
               InterviewDao.companion.getInstance().saveQuestion(this.question);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         if (!it.isCancelled()) {
            it.onError(e);
         }
         // Returning here skips the delete below; the error consumer set in submitAnswer clears
         // all disposables instead.
         return;
      } finally {
         UploadManager.getRelayMap(this.manager).remove(this.question.getQuestionId());
      }

      CompositeDisposable disposables = UploadManager.getDisposables(this.manager);
      Disposable subscription = (Disposable)this.resultRef.element;
      disposables.delete(subscription);
      if (it.isCancelled()) {
         return;
      }

      it.onComplete();
   }

   OptionAnswerOnSubscribe(Ref.ObjectRef resultRef, UploadManager manager, Question question, String interviewId) {
      this.resultRef = resultRef;
      this.manager = manager;
      this.question = question;
      this.interviewId = interviewId;
   }
}
