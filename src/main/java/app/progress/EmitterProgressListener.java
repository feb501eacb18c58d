/*
 * Forwards upload byte counts to an Rx emitter as millionths of the total minus one, so writing
 * every byte emits 999999 rather than 1000000.
 */
package app.progress;

import io.reactivex.FlowableEmitter;

public final class EmitterProgressListener implements UploadManager.CountingRequestBody.ProgressListener {
   private final FlowableEmitter emitter;

   @Override
   public void onProgress(long done, long total) {
      this.emitter.onNext((int)((double)1000000 * ((double)done / (double)total)) - 1);
   }

   public EmitterProgressListener(FlowableEmitter emitter) {
      this.emitter = emitter;
   }
}
