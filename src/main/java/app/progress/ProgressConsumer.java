/*
 * Passes each progress value from a video upload Flowable to the BehaviorRelay that UploadManager
 * keeps under that video's file path.
 */
package app.progress;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.VideoFile;

import io.reactivex.functions.Consumer;

final class ProgressConsumer<T> implements Consumer<Integer> {
   private final String interviewId;
   private final UploadManager manager;
   private final Question question;
   private final VideoFile videoFile;

   @Override
   public final void accept(Integer it) {

      // The entry is gone once the upload body's finally block runs or the map is cleared, so any
      // later values are dropped.
      BehaviorRelay relay = (BehaviorRelay)UploadManager.getRelayMap(this.manager).get(this.videoFile.getFilePath());
      if (relay != null) {
         relay.accept(it);
      }

   }

   ProgressConsumer(VideoFile videoFile, UploadManager manager, Question question, String interviewId) {
      this.videoFile = videoFile;
      this.manager = manager;
      this.question = question;
      this.interviewId = interviewId;
   }
}
