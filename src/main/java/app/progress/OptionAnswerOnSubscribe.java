package app.progress;

import com.bramelor.newlassov2.core.api.model.Option;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.service.QuestionStatusRequest;

import app.interview.api.InterviewService;
import app.interview.model.ApiResponse;
import app.server.dao.InterviewDao;

import i.k2.t.g1;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import l.b.a.d_2;

import unnamed.RetrofitFactory;

/**
 * Sends option answers for page types 2 and 3 under sharedLock. No file is sent, and the blob name
 * and crop spec are empty.
 */
final class OptionAnswerOnSubscribe implements FlowableOnSubscribe<Integer> {
   private final String interviewId;
   private final UploadManager manager;
   private final Question question;
   private final g1.h_2 resultRef;

   @Override
   public final void subscribe(@d_2 FlowableEmitter<Integer> it) {

      try {
         InterviewService service = RetrofitFactory.createRetrofit(30L).g(InterviewService.class);
         synchronized(UploadManager.getSharedLock()) {
            ArrayList answerOptionList = new ArrayList();
            // Every option with an id is sent as selected, and options with a null id are skipped.
            // An empty list is still posted.
            Iterator optionIterator = this.question.getOptions().iterator();

            while(optionIterator.hasNext()) {
               Option option = (Option)optionIterator.next();
               String optionId = option.getOptionId();
               if (optionId != null) {
                  HashMap selection = new HashMap();
                  selection.put("optionId", optionId);
                  selection.put("isSelect", Boolean.TRUE);
                  answerOptionList.add(selection);
               }
            }

            ApiResponse response = (ApiResponse)RetrofitFactory.handleErrors(RetrofitFactory.handleResult(service.uploadAnswer(new QuestionStatusRequest(this.interviewId, this.question.getQuestionId(), this.question.getAnswerPageType(), "", "", answerOptionList)))).y();
            // Only code 200 without cancellation emits the full 1,000,000 and stores status 2.
            if (response.getCode() == 200 && !it.isCancelled()) {
               it.i(1000000);
               this.question.setAnswerStatus(2);
               InterviewDao.companion.getInstance().saveQuestion(this.question);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         if (!it.isCancelled()) {
            it.onError(e);
         }
         return;
      } finally {
         // This entry is keyed by question id and removed on every exit, so the question can be
         // submitted again after a failure.
         UploadManager.getRelayMap(this.manager).remove(this.question.getQuestionId());
      }

      g.b.c.b disposables = UploadManager.getDisposables(this.manager);
      g.b.c.c_2 subscription = (g.b.c.c_2)this.resultRef.J;
      disposables.a(subscription);
      if (it.isCancelled()) {
         return;
      }

      it.b();
   }

   OptionAnswerOnSubscribe(g1.h_2 resultRef, UploadManager manager, Question question, String interviewId) {
      this.resultRef = resultRef;
      this.manager = manager;
      this.question = question;
      this.interviewId = interviewId;
   }
}
