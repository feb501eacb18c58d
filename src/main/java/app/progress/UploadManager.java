package app.progress;

import android.util.Base64;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.VideoFile;

import app.config.RequestCodes;
import app.server.dao.InterviewDao;

import g.b.f.g_2;

import i.k2.t.g1;
import i.r;
import i.t2.b0;
import i.u;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;

import j.d0;
import j.x;
import j.y;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import k.h_2;
import k.p;

import l.b.a.d_2;
import l.b.a.e_2;

/**
 * Answer upload service
 */
public final class UploadManager {

    /**
     * Holds the static accessor for the one shared UploadManager instance.
     */
    public static final class Companion {
        public Companion() {
        }

        /* GETTER */
        @d_2
        public final UploadManager getInstance() {
            // Returns the instance held by lazyInstance, which UploadManagerFactory builds.
            return (UploadManager) lazyInstance.getValue();
        }
    }

    public static final UploadManager.Companion companion = new Companion();
    /**
     * Carries status codes from RequestCodes, not percentages. Per-file progress goes through
     * relayMap instead.
     */
    private final BehaviorRelay<Integer> progressRelay;
    /**
     * Keys are the video file path for video answers and the question id for option answers. An
     * entry exists only while that upload is in flight.
     */
    private HashMap<String, BehaviorRelay<Integer>> relayMap;
    /**
     * Guards submitAnswer and getRelayFor on this instance. The upload bodies use the static
     * sharedLock instead.
     */
    private Object lock;
    private g.b.c.b disposables;

    @d_2
    private static final r lazyInstance = u.c(UploadManagerFactory.INSTANCE);

    /**
     * Static accessors like these let the subscribe classes in this package reach private members.
     */
    public static final String fileMd5Of(UploadManager manager, String path) throws NoSuchAlgorithmException {
        return manager.computeFileMd5(path);
    }

    public static final g.b.c.b getDisposables(UploadManager manager) {
        return manager.disposables;
    }

    public static final Object getSharedLock() {
        return sharedLock;
    }

    public static final HashMap getRelayMap(UploadManager manager) {
        return manager.relayMap;
    }

    public static final void setDisposables(UploadManager manager, g.b.c.b newDisposables) {
        manager.disposables = newDisposables;
    }

    public static final void setSharedLock(Object newLock) {
        sharedLock = newLock;
    }

    public static final void setRelayMap(UploadManager manager, HashMap newRelayMap) {
        manager.relayMap = newRelayMap;
    }

    /**
     * Both subscribe bodies synchronize on this object, so only one upload request runs at a time
     * while it isn't replaced through setSharedLock.
     */
    private static Object sharedLock = new Object();

    public static final r getLazyInstance() {
        return lazyInstance;
    }

    /* GETTER */
    public final BehaviorRelay<Integer> getProgressRelay() {
        return progressRelay;
    }

    /**
     * Masking with 0xFF stops sign extension, so byte -1 becomes 255 and gives "FF" rather than a
     * negative index. Byte 0xAB gives high nibble 10 and low nibble 11, so "AB". The output is
     * always two uppercase chars per byte.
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
     * Wraps the file body so that every write reports cumulative bytes to the emitter through
     * EmitterProgressListener.
     */
    private final d0 createProgressBody(File file, FlowableEmitter<Integer> emitter) {
        d0 fileBody = createFileBody(file);
        EmitterProgressListener listener = new EmitterProgressListener(emitter);
        return new CountingRequestBody(fileBody, listener);
    }

    private final y.b createFilePart(String path) {
        File file = new File(path);
        d0 fileBody = createFileBody(file);
        return y.b.e("upload", file.getName(), fileBody);
    }

    private final y.b createProgressFilePart(String path, FlowableEmitter<Integer> emitter) {
        File file = new File(path);
        return y.b.e("upload", file.getName(), createProgressBody(file, emitter));
    }

    private final d0 createFileBody(File file) {
        return d0.c(x.c("multipart/form-data"), file);
    }

    /**
     * Base64 (no wrap) of the file's MD5 digest, or "" when the file can't be read
     */
    private final String computeFileMd5(String path) throws NoSuchAlgorithmException {
        // Reads in 1 KB chunks, so memory use does not grow with file size. The 16-byte digest
        // encodes to 24 Base64 chars with no line break.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            return Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Any open or read failure yields an empty string, and callers still go on with the
            // upload.
            return "";
        } finally {
            if (in != null) {
                // Close failures are ignored because the result is already decided.
                try {
                    in.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    @e_2
    public final BehaviorRelay<Integer> getRelayFor(@d_2 VideoFile file) {
        // Returns null when no video upload for that path is running. Option uploads are keyed by
        // question id, so they are never found here.
        synchronized (lock) {
            return relayMap.get(file.getFilePath());
        }
    }

    /**
     * Upload answers
     */
    public final boolean submitAnswer(@d_2 String interviewId, @d_2 Question question) {

        // Returns true only when an upload was started. Status 2 is what a successful upload sets,
        // so an answered question is never resent.
        boolean flag;
        synchronized (lock) {
            if (question.getAnswerStatus() == 2) {
                return false;
            }

            // When this check equals 1, the question is stored as answered without contacting the
            // server.
            if (b0.q2(interviewId, "0", 0, false, 6, null) == 1) {
                question.setAnswerStatus(2);
                InterviewDao.companion.getInstance().saveQuestion(question);
                return false;
            }

            // Page types 2 and 3 send option selections, and 0 and 1 upload a video. Any other
            // type returns false.
            switch (question.getAnswerPageType()) {
                case 2:
                case 3:
                    final g1.h_2 _disposable = new g1.h_2();
                    _disposable.J = null;

                    // BUFFER keeps every progress value when the consumer lags behind the upload.
                    Flowable emitterPublisher1 = Flowable.x1(new OptionAnswerOnSubscribe(_disposable, this, question, interviewId), BackpressureStrategy.BUFFER)
                            .l6(g.b.m.b.c()).l4(g.b.a.e.a.b());
                    // The relay is registered before subscribing, so the first progress value
                    // already has a target.
                    relayMap.put(question.getQuestionId(), BehaviorRelay.m8());
                    // The subscription is stored in _disposable.J, so the upload body can remove
                    // it from disposables when done.
                    g.b.c.c_2 disposable = (g.b.c.c_2) (_disposable.J = emitterPublisher1.g6(new g_2<Integer>() {
                        @Override
                        public final void c(Integer it) {
                            BehaviorRelay progressRel = (BehaviorRelay) relayMap.get(question.getQuestionId());
                            if (progressRel != null) {
                                progressRel.c(it);
                            }
                        }
                    }, new g_2<Throwable>() {
                        @Override
                        public final void c(Throwable it) {
                            // One failure cancels every upload in disposables and forgets all
                            // relays, not only this one, then reports code D.
                            disposables.f();
                            relayMap.clear();
                            getProgressRelay().c(RequestCodes.Companion.getRequestCodeD());
                            it.getMessage();
                        }
                    }));
                    disposables.b(disposable);
                    flag = true;
                    return flag;
                case 0:
                case 1:
                    final VideoFile videoFile = question.getVideoFile();
                    // With no video file the question is reset and code B is sent. The else branch
                    // below then returns false.
                    if (videoFile == null) {
                        question.setAnswerStatus(0);
                        question.setAnsweredCount(0);
                        InterviewDao.companion.getInstance().saveQuestion(question);
                        progressRelay.c(RequestCodes.Companion.getRequestCodeB());
                    }

                    if (videoFile != null) {
                        final File file = new File(videoFile.getFilePath());
                        if (!file.exists()) {
                            question.setAnswerStatus(0);
                            question.setAnsweredCount(0);
                            InterviewDao.companion.getInstance().saveQuestion(question);
                            progressRelay.c(RequestCodes.Companion.getRequestCodeB());
                            flag = false;
                            return flag;
                        }

                        if (file.length() < 0L) {
                            question.setAnswerStatus(0);
                            question.setAnsweredCount(0);
                            InterviewDao.companion.getInstance().saveQuestion(question);
                            progressRelay.c(RequestCodes.Companion.getRequestCodeA());
                            flag = false;
                            return flag;
                        }

                        // An entry for this path means the file is already uploading, so a second
                        // call returns false instead of starting a duplicate.
                        if (relayMap.get(videoFile.getFilePath()) != null) {
                            flag = false;
                            return flag;
                        }

                        final g1.h_2 _disposablef = new g1.h_2();
                        _disposablef.J = null;

                        Flowable emitterPublisher = Flowable.x1(
                                new VideoUploadOnSubscribe(videoFile, file, _disposablef, this, question, interviewId),
                                BackpressureStrategy.BUFFER).l6(g.b.m.b.c()).l4(g.b.a.e.a.b());
                        this.relayMap.put(videoFile.getFilePath(), BehaviorRelay.m8());

                        g.b.c.c_2 uploadDisposable = (g.b.c.c_2) (_disposablef.J = emitterPublisher.g6(new ProgressConsumer(videoFile, this, question, interviewId)
                                , new g_2<Throwable>() {
                            @Override
                            public final void c(Throwable it) {
                                // Same teardown as for option answers: all uploads are cancelled,
                                // not just this file's.
                                disposables.f();
                                relayMap.clear();
                                getProgressRelay().c(RequestCodes.Companion.getRequestCodeD());
                                it.getMessage();
                            }
                        }));
                        this.disposables.b(uploadDisposable);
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
     * Relays are cleared first, so progress arriving during disposal finds no relay and is
     * dropped.
     */
    public final void reset() {
        relayMap.clear();
        disposables.f();
    }

    public UploadManager() {
        this.lock = new Object();
        this.relayMap = new HashMap();
        this.disposables = new g.b.c.b();
        BehaviorRelay progressRelay = BehaviorRelay.m8();
        this.progressRelay = (BehaviorRelay<Integer>) progressRelay;
    }

    /**
     * Passes the delegate's content through unchanged and reports bytes written so far against the
     * delegate's length.
     */
    public static final class CountingRequestBody extends d0 {

        private final UploadManager.CountingRequestBody.ProgressListener listener;

        public final class CountingSink extends h_2 {

            @Override
            public void d0(@e_2 k.c_2 source, long byteCount) throws IOException {
                super.d0(source, byteCount);
                bytesWritten += byteCount;
                CountingRequestBody.this.a();
                listener.onProgress(bytesWritten, CountingRequestBody.this.a());
            }

            public long bytesWritten;

            public CountingSink(@e_2 k.x delegate) {
                super(delegate);
            }
        }

        public static final ProgressListener getListener(CountingRequestBody body) {
            return body.listener;
        }

        @Override
        public long a() {

            long length;
            try {
                length = delegate.a();
            } catch (IOException e) {
                e.printStackTrace();
                length = -1L;
            }

            return length;
        }

        @Override
        @e_2
        public x b() {
            return delegate.b();
        }

        @Override
        public void h(@d_2 k.d_2 sink) throws IOException {

            // The delegate writes through countingSink, which is flushed so nothing is left in it
            // when this returns.
            k.d_2 countingSink = p.c((k.x) (new CountingSink((k.x) sink)));
            this.delegate.h(countingSink);
            countingSink.flush();
        }

        public interface ProgressListener {
            void onProgress(long done, long total);
        }

        private final d0 delegate;

        public CountingRequestBody(@d_2 d0 delegate, @d_2 UploadManager.CountingRequestBody.ProgressListener listener) {
            super();
            this.delegate = delegate;
            this.listener = listener;
        }

    }

    /**
     * Streams the file in 100 KB reads and emits progress in millionths. Read and write errors are
     * printed and swallowed, so the write ends without throwing.
     */
    public static final class VideoRequestBody extends d0 {
        private final File file;
        private final int startOffset;
        private FlowableEmitter<Integer> emitter;
        private int progress;
        @d_2
        private final g.b.n.e_2<Float> progressSubject;

        public static final int CHUNK_SIZE = 2048;

        public static final class Companion {
            public Companion() {
            }
        }

        public static final UploadManager.VideoRequestBody.Companion companion = new Companion();

        @Override
        public void h(@e_2 k.d_2 sink) throws IOException {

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
                        sink.h(buffer, 0, read);
                    }
                    uploaded += read;

                    // progress in millionths of the file length
                    this.emitter.i((int) ((double) uploaded / (double) length * 1000000) - 1);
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
        public long a() throws IOException {
            return file.length();
        }

        @Override
        @e_2
        public x b() {
            return x.c("video/mp4");
        }

        @d_2
        public final File getFile() {
            return file;
        }

        @d_2
        public final FlowableEmitter<Integer> getEmitter() {
            return this.emitter;
        }

        public final int getStartOffset() {
            return startOffset;
        }

        @d_2
        public final g.b.n.e_2<Float> getProgressSubject() {
            return progressSubject;
        }

        public final int getProgress() {
            return progress;
        }

        public final void setProgress(int progress) {
            this.progress = progress;
        }

        @d_2
        public final Observable<Float> getProgressObservable() {
            return this.progressSubject;
        }

        public final void setEmitter(@d_2 FlowableEmitter<Integer> flowableEmitter) {
            emitter = flowableEmitter;
        }

        public VideoRequestBody(@d_2 File file, @d_2 FlowableEmitter<Integer> emitter) {
            super();
            this.progressSubject = g.b.n.e_2.p8();
            this.file = file;
            this.startOffset = 0;
            this.emitter = emitter;
        }

        public VideoRequestBody(@d_2 File file, int startOffset) {
            super();
            this.progressSubject = g.b.n.e_2.p8();
            this.file = file;
            this.startOffset = startOffset;
        }
    }

    public static final class FileProgressRequestBody extends d0 {

        @Override
        public void h(@e_2 k.d_2 sink) throws IOException {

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
                        sink.h(buffer, 0, read);
                    }
                    uploaded += read;

                    // progress in millionths of the file length
                    this.emitter.i((int) ((double) uploaded / (double) length * 1000000) - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Passes the failure on so a status code can be published, then lets the write end
                // normally.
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
        public long a() throws IOException {
            return (long) super.a();
        }

        @Override
        @e_2
        public x b() {
            return x.c("*/*");
        }

        public interface ErrorListener {
            void onError(@d_2 Throwable error);
        }

        @d_2
        public final ErrorListener getDelegate() {
            return delegate;
        }

        @d_2
        public final FlowableEmitter<Integer> getEmitter() {
            return emitter;
        }

        @d_2
        private final File file;

        @d_2
        public final File getFile() {
            return file;
        }

        @d_2
        private final UploadManager.FileProgressRequestBody.ErrorListener delegate;
        @d_2
        private final FlowableEmitter<Integer> emitter;

        public FileProgressRequestBody(@d_2 File file, @d_2 UploadManager.FileProgressRequestBody.ErrorListener delegate, @d_2 FlowableEmitter<Integer> emitter) {

            super();
            this.file = file;
            this.delegate = delegate;
            this.emitter = emitter;
        }

    }
}
