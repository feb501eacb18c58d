/*
 * Uploads a recorded video answer and then reports it to the server when its Flowable is
 * subscribed. Under UploadManager's shared lock it logs an analytics event with the file's MD5 and
 * streams the file to the question's blob URL through a VideoRequestBody that emits progress. If
 * the blob upload succeeds, it sends the blob name and a crop spec fitted to the screen, and a
 * server success code emits 1000000, marks the question status 2 and saves it. The relay keyed by
 * the file path is removed in every outcome. On the normal path the subscription held in resultRef
 * is deleted from the manager's disposables before completing.
 */
package app.progress;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bramelor.newlassov2.RootApplication;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.VideoFile;
import com.bramelor.newlassov2.core.api.service.QuestionStatusRequest;
import com.bramelor.newlassov2.model.AppProfile;

import app.config.RequestCodes;
import app.interview.api.InterviewService;
import app.interview.model.ApiResponse;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.HttpException;
import retrofit2.Response;

import app.server.RetrofitFactory;

final class VideoUploadOnSubscribe implements FlowableOnSubscribe<Integer> {
   private final String interviewId;
   private final File localFile;
   private final UploadManager manager;
   private final Question question;
   private final Ref.ObjectRef resultRef;
   private final VideoFile videoFile;

   @Override
   public final void subscribe(@NotNull FlowableEmitter<Integer> emitter) {

      try {
         InterviewService service = RetrofitFactory.createRetrofit(30L).create(InterviewService.class);
         // Computed before the lock is taken; an unreadable file yields an empty string rather
         // than an exception.
         String md5Base64 = UploadManager.fileMd5Of(this.manager, this.videoFile.getFilePath());
         synchronized(UploadManager.getSharedLock()) {
            File file = new File(this.videoFile.getFilePath());
            RequestBody.create(MediaType.parse("*/*"), file);
            UploadManager.FileProgressRequestBody.ErrorListener errorListener = new UploadManager.FileProgressRequestBody.ErrorListener() {
               @Override
               public void onError(@NotNull Throwable e) {

                  Integer it;
                  // Both Retrofit HttpException types report their HTTP status code on
                  // progressRelay, and any other failure reports code C.
                  if (e instanceof retrofit2.adapter.rxjava2.HttpException) {
                     it = ((retrofit2.adapter.rxjava2.HttpException)e).code();
                     manager.getProgressRelay().accept(it);
                  } else if (e instanceof HttpException) {
                     it = ((HttpException)e).code();
                     manager.getProgressRelay().accept(it);
                  } else {
                     manager.getProgressRelay().accept(RequestCodes.Companion.getRequestCodeC());
                  }

               }
            };
            UploadManager.FileProgressRequestBody requestBody = new UploadManager.FileProgressRequestBody(this.localFile, errorListener, emitter);
            MultipartBody.Part part = MultipartBody.Part.createFormData("upload", this.localFile.getName(), (RequestBody)requestBody);
            (new MultipartBody.Builder()).setType(MultipartBody.FORM).addFormDataPart("example[video]", "video.mp4", (RequestBody)requestBody).addPart(part).build();
            Context context = RootApplication.Companion.getAppContext();
            // The analytics event is skipped when no application context is available.
            if (context != null) {
               Bundle bundle = new Bundle();
               bundle.putString("md5", md5Base64);
               bundle.putString("interviewId", this.interviewId);
               bundle.putString("questionId", this.question.getQuestionId());
               FirebaseAnalytics data = FirebaseAnalytics.getInstance(context);
               data.logEvent("UploadAnswer", bundle);
            }

            // The blob upload below sends this body, which emits per-chunk progress on emitter
            // while uploadToBlob writes it.
            UploadManager.VideoRequestBody videoRequestBody = new UploadManager.VideoRequestBody(new File(this.videoFile.getFilePath()), emitter);
            MultipartBody.Part.createFormData("upload", this.localFile.getName(), (RequestBody)videoRequestBody);
            (new MultipartBody.Builder()).setType(MultipartBody.FORM).addFormDataPart("example[video]", "video.mp4", (RequestBody)videoRequestBody).build();
            videoRequestBody.getProgressObservable().subscribeOn(Schedulers.io()).subscribe(PercentConsumer.INSTANCE);
            // A missing blob URL becomes an empty string before it is passed to toRegionalUrl.
            String remoteUrl = this.question.getAnswerBlobUrl();
            if (remoteUrl == null) {
               remoteUrl = "";
            }

            String uploadUrl = AppProfile.Companion.toRegionalUrl(remoteUrl);
            // Blocks this I/O thread until the blob call responds; the Base64 MD5 and "BlockBlob"
            // are passed as arguments of uploadToBlob.
            Response resp = (Response)service.uploadToBlob(uploadUrl, (RequestBody)videoRequestBody, md5Base64, "BlockBlob").blockingFirst();
            // A response that is neither successful nor 201, or a cancelled subscriber, stops
            // every upload, clears all relays and sends code D; no error is emitted, and the
            // flowable still completes if not cancelled.
            if (!resp.isSuccessful() && resp.raw().code() != 201 || emitter.isCancelled()) {
               UploadManager.getDisposables(this.manager).clear();
               UploadManager.getRelayMap(this.manager).clear();
               this.manager.getProgressRelay().accept(RequestCodes.Companion.getRequestCodeD());
            } else {
               uploadUrl = this.question.getAnswerBlobUrl();
               String blobName;
               if (uploadUrl != null) {
                  // Keeps the text before ".mp4?", or the whole URL when that is absent, and then
                  // re-adds ".mp4", so "a/b.mp4?s" gives "a/b.mp4".
                  blobName = StringsKt.substringBefore(uploadUrl, ".mp4?", uploadUrl);
               } else {
                  blobName = null;
               }

               blobName = blobName + ".mp4";
               // Sent empty as the option list for video answers.
               ArrayList editInfoList = new ArrayList();
               int rWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
               int rHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
               float videoWidth = 0.0F + (float)this.question.getVideoWidth();
               float videoHeight = 0.0F + (float)this.question.getVideoHeight();
               // Each recorded dimension under 1 falls back to the profile's value; if both are
               // still under 1, 640 by 480 is used.
               if ((double)videoWidth < 1.0D) {
                  videoWidth = 0.0F + (float)AppProfile.Companion.getVideoWidth();
               }

               if ((double)videoHeight < 1.0D) {
                  videoHeight = 0.0F + (float)AppProfile.Companion.getVideoHeight();
               }

               if ((double)videoWidth < 1.0D && (double)videoHeight < 1.0D) {
                  videoWidth = 640.0F;
                  videoHeight = 480.0F;
               }

               // Scales the frame to the screen width with its sides swapped to get its displayed
               // height, then measures how far that exceeds the screen height minus the mask
               // height; a 1080x1600 screen, a 640x480 video and a 300 mask give 1440 and an
               // overflow of 140.
               float destHeight = (float)rWidth / videoHeight * videoWidth;
               float deltaOffset = (float)this.question.getMaskRealHeight();
               float overflow = destHeight - ((float)rHeight - deltaOffset);
               float heightScale = videoHeight / (float)rWidth;
               // Without overflow the spec keeps the full frame in float form, e.g.
               // "480.0:640.0:0:0".
               String cropSpec = videoHeight + ":" + videoWidth + ":0:0";
               if (overflow > 0.0F) {
                  // With overflow, the second field shrinks by the overflow in video units and the
                  // last field offsets by half of what exceeds a fixed fraction of the mask
                  // height; the example above gives heightScale 0.444, margin 31.03 and
                  // "480:577:0:24".
                  float maskMargin = deltaOffset * 0.10344828F;
                  cropSpec = (int)videoHeight + ":" + (int)(videoWidth - overflow * heightScale) + ":0:"
                        + (int)(overflow > maskMargin ? (overflow - maskMargin) / 2.0F * heightScale : 0.0F);
               }

               // Blocks for the answer call carrying the blob name and crop spec.
               ApiResponse response = (ApiResponse)RetrofitFactory.handleErrors(RetrofitFactory.handleResult(service.uploadAnswer(new QuestionStatusRequest(this.interviewId, this.question.getQuestionId(), this.question.getAnswerPageType(), blobName, cropSpec, editInfoList)))).blockingFirst();
               // A non-success code leaves the status unchanged, and the flowable completes
               // without an error.
               if (response.getCode() == ApiResponse.SUCCESS_CODE && !emitter.isCancelled()) {
                  emitter.onNext(1000000);
                  this.question.setAnswerStatus(2);
                  app.server.dao.InterviewDao.companion.getInstance().saveQuestion(this.question);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         if (!emitter.isCancelled()) {
            emitter.onError(e);
         }
         // Returns before the delete below; the error consumer in submitAnswer clears all
         // disposables instead.
         return;
      } finally {
         UploadManager.getRelayMap(this.manager).remove(this.videoFile.getFilePath());
      }

      CompositeDisposable disposables = UploadManager.getDisposables(this.manager);
      Disposable subscription = (Disposable)this.resultRef.element;
      // delete removes the subscription without disposing it, since it is the one now finishing.
      disposables.delete(subscription);
      if (emitter.isCancelled()) {
         return;
      }

      emitter.onComplete();
   }

   VideoUploadOnSubscribe(VideoFile videoFile, File localFile, Ref.ObjectRef resultRef, UploadManager manager, Question question, String interviewId) {
      this.videoFile = videoFile;
      this.localFile = localFile;
      this.resultRef = resultRef;
      this.manager = manager;
      this.question = question;
      this.interviewId = interviewId;
   }
}
