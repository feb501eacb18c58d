/*
 * Holds upload state for interview answers and starts their uploads. submitAnswer checks a
 * question under the instance lock. For option pages, or video pages with a usable file, it
 * creates a Flowable whose body (OptionAnswerOnSubscribe or VideoUploadOnSubscribe) runs on the
 * I/O scheduler and delivers values on the main thread. Each running upload gets a BehaviorRelay
 * in relayMap, keyed by question id or video path, that carries its progress in millionths, and
 * its Disposable goes into disposables; the body removes both when it ends. Refused files and
 * failures are reported as request codes on the shared progressRelay, and the nested request
 * bodies stream files while counting bytes for progress.
 */
package app.progress;

import android.util.Base64;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.VideoFile;

import app.config.RequestCodes;
import app.server.dao.InterviewDao;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Ref;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answer upload service
 */
public final class UploadManager {

    /**
     * Gives access to the single manager held by lazyInstance.
     */
    public static final class Companion {
        public Companion() {
        }

        /* GETTER */
        @NotNull
        public final UploadManager getInstance() {
            // Built by UploadManagerFactory on the first call; Kotlin's default lazy is
            // synchronized, so concurrent first calls get the same instance.
            return (UploadManager) lazyInstance.getValue();
        }
    }

    public static final UploadManager.Companion companion = new Companion();
    /**
     * Carries request codes and HTTP status codes for refused or failed uploads, not per-upload
     * progress.
     */
    private final PublishRelay<Integer> progressRelay;
    /**
     * One relay per running upload; an existing key for a video path makes submitAnswer refuse a
     * second upload of that file.
     */
    private HashMap<String, BehaviorRelay<Integer>> relayMap;
    /**
     * Guards submitAnswer and getRelayFor only; the upload bodies synchronize on the static
     * sharedLock instead.
     */
    private Object lock;
    /**
     * Holds the subscriptions of running uploads; clear() disposes every one of them, which reset
     * and both error consumers use to stop all uploads.
     */
    private CompositeDisposable disposables;

    @NotNull
    private static final Lazy lazyInstance = LazyKt.lazy(UploadManagerFactory.INSTANCE);

    /**
     * The static accessors that follow expose this manager's private fields and the shared lock to
     * the upload body classes in this package.
     */
    public static final String fileMd5Of(UploadManager manager, String path) throws NoSuchAlgorithmException {
        return manager.computeFileMd5(path);
    }

    public static final CompositeDisposable getDisposables(UploadManager manager) {
        return manager.disposables;
    }

    /**
     * Both upload bodies do their work inside synchronized blocks on this object, so they run one
     * at a time while it is not replaced.
     */
    public static final Object getSharedLock() {
        return sharedLock;
    }

    public static final HashMap getRelayMap(UploadManager manager) {
        return manager.relayMap;
    }

    public static final void setDisposables(UploadManager manager, CompositeDisposable newDisposables) {
        manager.disposables = newDisposables;
    }

    public static final void setSharedLock(Object newLock) {
        sharedLock = newLock;
    }

    public static final void setRelayMap(UploadManager manager, HashMap newRelayMap) {
        manager.relayMap = newRelayMap;
    }

    /**
     * Static, so it is shared by every UploadManager instance, unlike the per-instance lock.
     */
    private static Object sharedLock = new Object();

    public static final Lazy getLazyInstance() {
        return lazyInstance;
    }

    /* GETTER */
    public final PublishRelay<Integer> getProgressRelay() {
        return progressRelay;
    }

    /**
     * Renders each byte as two uppercase hex digits; masking with 0xFF keeps negative bytes
     * positive, e.g. (byte)-1 becomes 255 and prints "FF", while 0x3C prints "3C".
     */
    private final String toHex(byte[] ba) {
        String hexChars = "0123456789ABCDEF";
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba) {
            int i = b & 0xFF;
            hex.append(hexChars.charAt((i & 0xF0) >> 4)).append(hexChars.charAt(i & 0xF));
        }
        return hex.toString();
    }

    /**
     * Wraps a plain file body so that each chunk written to the network reports progress to
     * emitter through EmitterProgressListener.
     */
    private final RequestBody createProgressBody(File file, FlowableEmitter<Integer> emitter) {
        RequestBody fileBody = createFileBody(file);
        EmitterProgressListener listener = new EmitterProgressListener(emitter);
        return new CountingRequestBody(fileBody, listener);
    }

    /**
     * Builds an "upload" form field carrying the file under its own name, with no progress
     * reporting.
     */
    private final MultipartBody.Part createFilePart(String path) {
        File file = new File(path);
        RequestBody fileBody = createFileBody(file);
        return MultipartBody.Part.createFormData("upload", file.getName(), fileBody);
    }

    /**
     * Same form field as createFilePart, but the body reports write progress to emitter.
     */
    private final MultipartBody.Part createProgressFilePart(String path, FlowableEmitter<Integer> emitter) {
        File file = new File(path);
        return MultipartBody.Part.createFormData("upload", file.getName(), createProgressBody(file, emitter));
    }

    /**
     * The part body is typed multipart/form-data regardless of the file's contents.
     */
    private final RequestBody createFileBody(File file) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    /**
     * Base64 (no wrap) of the file's MD5 digest, or "" when the file can't be read
     */
    private final String computeFileMd5(String path) throws NoSuchAlgorithmException {
        // getInstance passes NoSuchAlgorithmException to the caller, while open and read failures
        // are caught below instead.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the first read bytes are fed in, because the last read usually fills the 1
                // KB buffer only partly.
                md5.update(buffer, 0, read);
            }
            return Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    @Nullable
    public final BehaviorRelay<Integer> getRelayFor(@NotNull VideoFile file) {
        // Returns null when no upload is running for that path, including after it finished or
        // after reset cleared the map.
        synchronized (lock) {
            return relayMap.get(file.getFilePath());
        }
    }

    /**
     * Upload answers
     */
    public final boolean submitAnswer(@NotNull String interviewId, @NotNull Question question) {

        boolean flag;
        // Returns true only when an upload subscription was started, and every refusal returns
        // false; the setup runs under the lock, while the upload itself runs later on an I/O
        // thread.
        synchronized (lock) {
            // Status 2 is what the upload bodies set after the server accepts the answer, so an
            // answer already sent is not uploaded again.
            if (question.getAnswerStatus() == 2) {
                return false;
            }

            // When the first '0' in interviewId is its second character, as in "a0b", the question
            // is marked status 2 and saved without any network call.
            if (interviewId.indexOf("0") == 1) {
                question.setAnswerStatus(2);
                InterviewDao.companion.getInstance().saveQuestion(question);
                return false;
            }

            // Page types 2 and 3 send option selections, 0 and 1 send a video, and any other type
            // returns false.
            switch (question.getAnswerPageType()) {
                case 2:
                case 3:
                    final Ref.ObjectRef optionResultRef = new Ref.ObjectRef();
                    optionResultRef.element = null;

                    // BUFFER keeps every emitted progress value until the main thread consumes it.
                    Flowable optionUpload = Flowable.create(new OptionAnswerOnSubscribe(optionResultRef, this, question, interviewId), BackpressureStrategy.BUFFER)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                    // Registered before subscribing, so the first emitted value already has a
                    // relay; this key is the question id, not a file path.
                    relayMap.put(question.getQuestionId(), BehaviorRelay.create());
                    // The subscription is stored in optionResultRef.element, so the upload body can remove
                    // it from disposables when done.
                    Disposable disposable = (Disposable) (optionResultRef.element = optionUpload.subscribe(new Consumer<Integer>() {
                        @Override
                        public final void accept(Integer it) {
                            // Looks the relay up on each value, so values that arrive after the
                            // body's finally block removed it are dropped.
                            BehaviorRelay progressRel = (BehaviorRelay) relayMap.get(question.getQuestionId());
                            if (progressRel != null) {
                                progressRel.accept(it);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public final void accept(Throwable it) {
                            // Any failed option upload cancels every running upload, drops all
                            // relays and announces code D on progressRelay.
                            disposables.clear();
                            relayMap.clear();
                            getProgressRelay().accept(RequestCodes.Companion.getRequestCodeD());
                            it.getMessage();
                        }
                    }));
                    disposables.add(disposable);
                    flag = true;
                    return flag;
                case 0:
                case 1:
                    final VideoFile videoFile = question.getVideoFile();
                    // A missing video resets the answer to status 0 with no answered count, saves
                    // it and sends code B; the else branch below then returns false.
                    if (videoFile == null) {
                        question.setAnswerStatus(0);
                        question.setAnsweredCount(0);
                        InterviewDao.companion.getInstance().saveQuestion(question);
                        progressRelay.accept(RequestCodes.Companion.getRequestCodeB());
                    }

                    if (videoFile != null) {
                        final File file = new File(videoFile.getFilePath());
                        // A path with no file on disk gets the same reset and code B, and returns
                        // false.
                        if (!file.exists()) {
                            question.setAnswerStatus(0);
                            question.setAnsweredCount(0);
                            InterviewDao.companion.getInstance().saveQuestion(question);
                            progressRelay.accept(RequestCodes.Companion.getRequestCodeB());
                            flag = false;
                            return flag;
                        }

                        // An empty file gets the same reset but sends code A instead of code B.
                        if (file.length() <= 0L) {
                            question.setAnswerStatus(0);
                            question.setAnsweredCount(0);
                            InterviewDao.companion.getInstance().saveQuestion(question);
                            progressRelay.accept(RequestCodes.Companion.getRequestCodeA());
                            flag = false;
                            return flag;
                        }

                        // An existing relay for this path means an upload of the same file is
                        // running, so no second one is started.
                        if (relayMap.get(videoFile.getFilePath()) != null) {
                            flag = false;
                            return flag;
                        }

                        final Ref.ObjectRef videoResultRef = new Ref.ObjectRef();
                        videoResultRef.element = null;

                        Flowable videoUpload = Flowable.create(
                                new VideoUploadOnSubscribe(videoFile, file, videoResultRef, this, question, interviewId),
                                BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                        // Keyed by file path, the key that ProgressConsumer, getRelayFor and the
                        // body's finally block all use.
                        this.relayMap.put(videoFile.getFilePath(), BehaviorRelay.create());

                        // ProgressConsumer forwards each value to the relay above, and the error
                        // consumer below stops everything just as the option branch does.
                        Disposable uploadDisposable = (Disposable) (videoResultRef.element = videoUpload.subscribe(new ProgressConsumer(videoFile, this, question, interviewId)
                                , new Consumer<Throwable>() {
                            @Override
                            public final void accept(Throwable it) {
                                disposables.clear();
                                relayMap.clear();
                                getProgressRelay().accept(RequestCodes.Companion.getRequestCodeD());
                                it.getMessage();
                            }
                        }));
                        this.disposables.add(uploadDisposable);
                        flag = true;
                    } else {
                        flag = false;
                    }

                    return flag;
                default:
                    flag = false;
                    return flag;
            }
        }

    }

    /**
     * Disposes every running upload and forgets all relays, so getRelayFor returns null for every
     * file until a new upload starts.
     */
    public final void reset() {
        relayMap.clear();
        disposables.clear();
    }

    public UploadManager() {
        this.lock = new Object();
        this.relayMap = new HashMap();
        this.disposables = new CompositeDisposable();
        // A code reaches only the screens listening when it is sent, never a later screen.
        this.progressRelay = PublishRelay.create();
    }

    /**
     * Wraps another body and reports the cumulative bytes written through listener while the
     * delegate streams itself.
     */
    public static final class CountingRequestBody extends RequestBody {

        private final UploadManager.CountingRequestBody.ProgressListener listener;

        /**
         * Counts bytes as they pass to the real sink; writeTo makes one instance per call, so the
         * count restarts on each write attempt.
         */
        public final class CountingSink extends ForwardingSink {

            @Override
            public void write(@Nullable Buffer source, long byteCount) throws IOException {
                // Forwards first, so progress is reported only for bytes the underlying sink
                // accepted.
                super.write(source, byteCount);
                bytesWritten += byteCount;
                CountingRequestBody.this.contentLength();
                // The total comes from contentLength, which is -1 when the delegate's length
                // lookup fails.
                listener.onProgress(bytesWritten, CountingRequestBody.this.contentLength());
            }

            public long bytesWritten;

            public CountingSink(@Nullable Sink delegate) {
                super(delegate);
            }
        }

        public static final ProgressListener getListener(CountingRequestBody body) {
            return body.listener;
        }

        @Override
        public long contentLength() {

            long length;
            try {
                length = delegate.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
                length = -1L;
            }

            return length;
        }

        @Override
        @Nullable
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public void writeTo(@NotNull BufferedSink sink) throws IOException {

            // The counting sink sits between the buffered sink handed to the delegate and the real
            // sink.
            BufferedSink countingSink = Okio.buffer((Sink) (new CountingSink((Sink) sink)));
            this.delegate.writeTo(countingSink);
            // Flushing pushes bytes still held in the new buffer through the counting sink;
            // without it the tail of the body would not reach the request before writeTo returns.
            countingSink.flush();
        }

        public interface ProgressListener {
            void onProgress(long done, long total);
        }

        private final RequestBody delegate;

        public CountingRequestBody(@NotNull RequestBody delegate, @NotNull UploadManager.CountingRequestBody.ProgressListener listener) {
            super();
            this.delegate = delegate;
            this.listener = listener;
        }

    }

    /**
     * Streams a whole file as video/mp4 and emits progress for each chunk read, in millionths of
     * the file length minus one.
     */
    public static final class VideoRequestBody extends RequestBody {
        private final File file;
        private final int startOffset;
        private FlowableEmitter<Integer> emitter;
        private int progress;
        @NotNull
        private final PublishSubject<Float> progressSubject;

        public static final int CHUNK_SIZE = 2048;

        public static final class Companion {
            public Companion() {
            }
        }

        public static final UploadManager.VideoRequestBody.Companion companion = new Companion();

        @Override
        public void writeTo(@Nullable BufferedSink sink) throws IOException {

            FileInputStream in = null;
            BufferedInputStream inputStr = null;
            try {
                long length = this.file.length();
                // Reads in 100 KB chunks, so progress for a 256000-byte file goes 399999, 799999,
                // then 999999.
                byte[] buffer = new byte[102400];
                in = new FileInputStream(this.file);
                inputStr = new BufferedInputStream(in);

                int uploaded = 0;
                int read;
                while ((read = inputStr.read(buffer)) != -1) {
                    // A null sink still reads the file and emits progress; only the write is
                    // skipped.
                    if (sink != null) {
                        sink.write(buffer, 0, read);
                    }
                    uploaded += read;

                    // progress in millionths of the file length
                    this.emitter.onNext((int) ((double) uploaded / (double) length * 1000000) - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    in.close();
                }
                if (inputStr != null) {
                    inputStr.close();
                }
            }
        }

        @Override
        public long contentLength() throws IOException {
            // Matches the bytes writeTo sends, since it streams the whole file from the start.
            return file.length();
        }

        @Override
        @Nullable
        public MediaType contentType() {
            return MediaType.parse("video/mp4");
        }

        @NotNull
        public final File getFile() {
            return file;
        }

        @NotNull
        public final FlowableEmitter<Integer> getEmitter() {
            return this.emitter;
        }

        public final int getStartOffset() {
            return startOffset;
        }

        @NotNull
        public final PublishSubject<Float> getProgressSubject() {
            return progressSubject;
        }

        public final int getProgress() {
            return progress;
        }

        public final void setProgress(int progress) {
            this.progress = progress;
        }

        @NotNull
        public final Observable<Float> getProgressObservable() {
            return this.progressSubject;
        }

        public final void setEmitter(@NotNull FlowableEmitter<Integer> flowableEmitter) {
            emitter = flowableEmitter;
        }

        /**
         * Leaves startOffset at 0; this is the constructor the video upload uses.
         */
        public VideoRequestBody(@NotNull File file, @NotNull FlowableEmitter<Integer> emitter) {
            super();
            this.progressSubject = PublishSubject.create();
            this.file = file;
            this.startOffset = 0;
            this.emitter = emitter;
        }

        /**
         * Sets no emitter, so setEmitter must be called before writeTo, which calls onNext on it.
         */
        public VideoRequestBody(@NotNull File file, int startOffset) {
            super();
            this.progressSubject = PublishSubject.create();
            this.file = file;
            this.startOffset = startOffset;
        }
    }

    /**
     * Streams a file with the same progress scheme as VideoRequestBody, but passes read or write
     * failures to an ErrorListener as well as printing them.
     */
    public static final class FileProgressRequestBody extends RequestBody {

        @Override
        public void writeTo(@Nullable BufferedSink sink) throws IOException {

            FileInputStream in = null;
            BufferedInputStream inputStr = null;
            try {
                long length = this.file.length();
                byte[] buffer = new byte[102400];
                in = new FileInputStream(this.file);
                inputStr = new BufferedInputStream(in);

                int uploaded = 0;
                int read;
                while ((read = inputStr.read(buffer)) != -1) {
                    if (sink != null) {
                        sink.write(buffer, 0, read);
                    }
                    uploaded += read;

                    // progress in millionths of the file length
                    this.emitter.onNext((int) ((double) uploaded / (double) length * 1000000) - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Errors go to the listener and are not rethrown, so writeTo returns normally
                // after a failure.
                this.delegate.onError(e);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (inputStr != null) {
                    inputStr.close();
                }
            }
        }

        @Override
        public long contentLength() throws IOException {
            // RequestBody's default is -1, meaning unknown length, so okhttp sends the body
            // without a fixed Content-Length.
            return (long) super.contentLength();
        }

        @Override
        @Nullable
        public MediaType contentType() {
            return MediaType.parse("*/*");
        }

        /**
         * Receives failures raised while the file is being written.
         */
        public interface ErrorListener {
            void onError(@NotNull Throwable error);
        }

        @NotNull
        public final ErrorListener getDelegate() {
            return delegate;
        }

        @NotNull
        public final FlowableEmitter<Integer> getEmitter() {
            return emitter;
        }

        @NotNull
        private final File file;

        @NotNull
        public final File getFile() {
            return file;
        }

        @NotNull
        private final UploadManager.FileProgressRequestBody.ErrorListener delegate;
        @NotNull
        private final FlowableEmitter<Integer> emitter;

        public FileProgressRequestBody(@NotNull File file, @NotNull UploadManager.FileProgressRequestBody.ErrorListener delegate, @NotNull FlowableEmitter<Integer> emitter) {

            super();
            this.file = file;
            this.delegate = delegate;
            this.emitter = emitter;
        }

    }
}
