/*
 * Wraps a Camera2 device behind RxJava observables that report success as a Boolean. The
 * constructor reads sensor data once. openCamera2 opens the device and picks the preview size.
 * setSurfaces must come before createPreviewSession, and that session must be configured before
 * startPreview or startFaceDetection do anything. With face detection on, each frame holding
 * exactly one face is mapped to screen coordinates and stored as lastFace. A one-permit semaphore
 * serialises opening, closing and pausing, while a lock and condition let pausePreview wait for
 * session callbacks that run on the background handler thread.
 */
package app.audio.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import app.config.DisplayUtils;

import com.bramelor.newlassov2.RootApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds at most one open device and one capture session at a time; state and lastFace are volatile
 * because handler threads write them while callers poll the getters.
 */
@TargetApi(value = Build.VERSION_CODES.M)
public final class CameraController {
    public static final String TAG = "LassoCamera";

    /**
     * Recording size picked in configureCamera from the sizes the camera offers for MediaRecorder
     * output.
     */
    private Size videoSize;

    /**
     * Sensor orientation in degrees, read once in configureCamera; face mapping combines it with
     * displayRotation on every completed frame.
     */
    private int sensorOrientation;

    /**
     * Stays 0 until setDisplayRotation is called; read afresh for each mapped face, so a change
     * applies from the next frame.
     */
    private int displayRotation;

    /**
     * Chooses which camera configureCamera reads; cameras are picked by position in the id list,
     * not by the numeric value each constant carries.
     */
    public enum CameraFacing {

        FRONT(1),

        BACK(0);

        private final int value;

        CameraFacing(int value) {
            this.value = value;
        }

        /**
         * Gets the value that represents this facing.
         * @return value
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * System camera service given to the constructor; every id lookup, characteristics read and
     * open goes through it.
     */
    private final CameraManager cameraManager;

    /**
     * Lifecycle reported by getState: PREIVEWING after a repeating request is accepted,
     * PREIVEWING_PAUSE after pausePreview, ERROR on device, session or capture failure, CLOSED on
     * close or disconnect.
     */
    public enum CameraState {
        ERROR,
        PREIVEWING,
        PREIVEWING_PAUSE,
        CLOSED
    }

    /**
     * Chosen in openCamera2 from SurfaceTexture output sizes; null until an open has got that far.
     */
    private Size previewSize;

    private volatile CameraState state;

    /**
     * Set in onOpened and cleared on disconnect, error or closeCamera; createPreviewSession
     * samples it when called, not when subscribed.
     */
    private CameraDevice cameraDevice;


    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private HandlerThread backgroundThread;

    /**
     * A {@link Handler} for running tasks in the background.
     */
    private Handler backgroundHandler;


    /**
     * Looper thread that receives device state callbacks; openCamera2 quits any earlier one and
     * starts a fresh one on each open.
     */
    private HandlerThread cameraThread;

    private Handler cameraHandler;

    /**
     * Assigned when a session reports configured; the start methods and pausePreview act on it
     * only when it is non-null.
     */
    private CameraCaptureSession captureSession;

    /**
     * Preview-template builder aimed at every current surface; the start methods set keys on it
     * and build from it, so a key set by one start stays set for the next.
     */
    private CaptureRequest.Builder previewRequestBuilder;

    /**
     * Sensor pixel area that face bounds are expressed in; empty until configureCamera replaces
     * it, and used as the source frame when mapping faces.
     */
    private Rect activeArraySize = new Rect(0, 0, 0, 0);

    /**
     * Size of one exposure compensation index step, read in openCamera2 together with the allowed
     * index range below.
     */
    private Rational exposureCompensationStep;

    private Range<Integer> exposureCompensationRange;

    /**
     * Becomes SIMPLE when the camera lists that mode; otherwise it keeps its default 0, which is
     * the Camera2 value for face detection off.
     */
    private int faceDetectMode;

    /**
     * Starts as a null region with timestamp 0, so callers can tell no face has been seen; frames
     * with zero or several faces leave it unchanged.
     */
    private volatile FaceRegion lastFace;

    /**
     * Output targets for the session and preview request; setSurfaces replaces its contents.
     */
    private ArrayList<Surface> surfaces;

    /**
     * One permit guarding open, close and pause; openCamera2 holds it from before openCamera until
     * the first device callback.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    private final ReentrantLock cameraLock = new ReentrantLock();

    /**
     * pausePreview awaits this while holding cameraLock; session onReady and onClosed signal it
     * under the same lock.
     */
    private final Condition condition = cameraLock.newCondition();


    /**
     * Starts CLOSED with an empty face, then reads front-facing characteristics right away, so a
     * camera service failure surfaces here as an unchecked exception.
     */
    public CameraController(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        state = CameraState.CLOSED;
        lastFace = new FaceRegion(null, 0L);

        configureCamera(CameraFacing.FRONT);
        surfaces = new ArrayList<Surface>();
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    private void stopBackgroundThread() {
        // quitSafely lets queued messages finish before the looper stops, and join waits for the
        // thread to end; if the join is interrupted, both fields keep their old values.
        if (backgroundThread != null) backgroundThread.quitSafely();
        try {
            if (backgroundThread != null) backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {

        }
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private void startBackgroundThread() {
        // Any earlier thread is told to quit but not joined; the new handler runs session state
        // and capture callbacks on the fresh looper.
        if (backgroundThread != null) backgroundThread.quitSafely();
        backgroundThread = new HandlerThread("CameraBackground");
        if (backgroundThread != null) backgroundThread.start();

        backgroundHandler = new Handler(backgroundThread != null ? backgroundThread.getLooper() : null);

    }

    /**
     * Reads the active array size, face detection support, video size and sensor orientation
     * of the camera with the given facing.
     */
    private void configureCamera(CameraFacing facing) {
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            // Front facing takes the second id in the list; back facing replaces it with the first
            // id below.
            String cameraId = cameraIdList != null ? cameraIdList[1] : null;
            if (cameraId == null) {
                return;
            }
            if (facing == CameraFacing.BACK) {
                String[] backCameraIdList = cameraManager.getCameraIdList();
                String backCameraId = backCameraIdList != null ? backCameraIdList[0] : null;
                if (backCameraId == null) {
                    return;
                }
                cameraId = backCameraId;
            }
            // A null result is turned into a CameraAccessException, which the catch rethrows
            // unchecked.
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            if (cameraCharacteristics == null) {
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "get characteristics fail");
            }
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                throw new RuntimeException("Cannot get available preview/video sizes");
            }
            activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int[] faceDetectModes = cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            // Scans every advertised mode and keeps SIMPLE only if it is listed; other modes are
            // ignored.
            for (int mode : faceDetectModes) {
                if (mode == CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
                    faceDetectMode = mode;
                }
            }
            // Recording size comes from MediaRecorder output sizes, not the preview sizes chosen
            // on open.
            videoSize = PreviewSizeSelector.Companion.chooseLowResolution(map.getOutputSizes(MediaRecorder.class));
            sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException e) {
            // sneakyThrow lets the checked CameraAccessException escape without a throws clause,
            // so the constructor can call this method.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the last entry of the second camera's advertised AE target fps ranges, so the list
     * order decides which range preview uses; returns null when characteristics cannot be read.
     */
    private Range<Integer> findHighestFpsRange() {
        Range<Integer> fpsRange = null;
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIdList != null ? cameraIdList[1] : null);

            Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            fpsRange = fpsRanges[fpsRanges.length - 1];

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return fpsRange;
    }


    /**
     * Blocks until the permit is free, so a close issued during a pending open waits for that
     * open's first device callback. It sets CLOSED first, closes the session before the device,
     * joins the background thread and asks the camera thread to quit without waiting. Errors
     * inside are printed and the permit is still released; an interrupt while waiting is rethrown
     * unchecked.
     */
    public final void closeCamera() {
        try {
            cameraOpenCloseLock.acquire();
            try {
                state = CameraState.CLOSED;
                if (captureSession != null) captureSession.close();
                if (cameraDevice != null) cameraDevice.close();
                cameraDevice = null;
                stopBackgroundThread();


                if (cameraThread != null) cameraThread.quitSafely();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cameraOpenCloseLock.release();
            }

        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Latest single-face result; a null region means no face has been seen yet.
     */
    public final FaceRegion getLastFace() {
        return lastFace;
    }

    public final Size getPreviewSize() {
        return previewSize;
    }

    public final CameraState getState() {
        return state;
    }

    public final int getDisplayRotation() {
        return displayRotation;
    }

    public final int getSensorOrientation() {
        return sensorOrientation;
    }

    public final Size getVideoSize() {
        return videoSize;
    }

    @SuppressLint("MissingPermission")
    public final Observable<Boolean> openCamera2() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {

            @Override
            public final void subscribe(final ObservableEmitter<Boolean> emitter) {
                boolean locked = false;
                try {
                    // The background thread is restarted before the permit is taken, so it is
                    // ready for later session and capture callbacks.
                    startBackgroundThread();
                    if (cameraOpenCloseLock.tryAcquire(5000L, TimeUnit.MILLISECONDS))
                    {
                        locked = true;
                        if (cameraThread != null) {
                            cameraThread.quitSafely();
                        }
                        // The device callbacks run on this thread's looper, not on the
                        // subscriber's thread.
                        cameraThread = new HandlerThread("cameraThread");
                        if (cameraThread != null) {
                            cameraThread.start();
                        }

                        cameraHandler = new Handler(cameraThread != null ? cameraThread.getLooper() : null);


                        String[] cameraIdList = cameraManager.getCameraIdList();
                        // Same id choice as the constructor's front facing, whatever facing was
                        // configured.
                        String cameraId = cameraIdList != null ? cameraIdList[1] : null;
                        if (cameraId == null) {
                            emitter.onNext(false);
                            emitter.onComplete();
                            return;
                        }
                        CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                        if (cameraCharacteristics == null) {
                            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "get characteristics fail");
                        }

                        // A null map leads to the RuntimeException below, which the generic catch
                        // turns into false.
                        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map != null) {
                            exposureCompensationStep = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                            exposureCompensationRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                            // Uses the exposure data and size lists of the camera actually opened.
                            previewSize = PreviewSizeSelector.Companion.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class));

                            // openCamera returns at once, and the result arrives on cameraHandler.
                            // The first of onOpened, onDisconnected and onError releases the
                            // permit taken above; onClosed only follows a successful open.
                            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                                // Records whether onOpened ran, so a later disconnect or error
                                // does not release the permit a second time.
                                private boolean opened;

                                @Override
                                public void onOpened(CameraDevice device) {
                                    opened = true;
                                    // Releasing here, before storing the device, lets closeCamera
                                    // proceed once the open has finished.
                                    cameraOpenCloseLock.release();
                                    cameraDevice = device;
                                    if (!emitter.isDisposed()) {
                                        emitter.onNext(true);
                                        emitter.onComplete();
                                    }
                                }

                                @Override
                                public void onDisconnected(CameraDevice device) {
                                    // A disconnect before opening is the first callback, so it
                                    // gives back the permit taken in subscribe.
                                    if (!opened) cameraOpenCloseLock.release();
                                    if (device != null) device.close();
                                    cameraDevice = null;
                                    state = CameraState.CLOSED;
                                    if (!emitter.isDisposed()) {
                                        emitter.onNext(false);
                                        emitter.onComplete();
                                    }

                                }

                                @Override
                                public void onError(CameraDevice device, int error) {
                                    if (!opened) cameraOpenCloseLock.release();
                                    if (device != null) device.close();
                                    // ERROR, unlike disconnect's CLOSED, lets callers tell a
                                    // device failure from a loss of the camera.
                                    state = CameraState.ERROR;
                                    cameraDevice = null;
                                    if (!emitter.isDisposed()) {
                                        emitter.onNext(false);
                                        emitter.onComplete();
                                    }

                                }

                                @Override
                                public void onClosed(CameraDevice device) {
                                    // Follows the close of an opened device; by then onOpened has
                                    // already completed the emitter, so isDisposed is true and the
                                    // false is not emitted.
                                    state = CameraState.CLOSED;
                                    super.onClosed(device);
                                    if (!emitter.isDisposed()) {
                                        emitter.onNext(false);
                                        emitter.onComplete();
                                    }
                                }

                            }, cameraHandler);
                            // Leaves without reaching the fallback false below; the result arrives
                            // later from the device callbacks.
                            return;
                        } else {
                            throw new RuntimeException("Cannot get available preview/video sizes");
                        }
                    } else {
                        // Reached when the permit is still held after 5 seconds, for example
                        // during a pending open or close.
                        throw new RuntimeException("Time out waiting to lock camera opening.");
                    }

                } catch (CameraAccessException e) {
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every caught exception ends here, so a failed open always yields false followed
                // by completion, and the permit taken above is given back.
                if (locked) cameraOpenCloseLock.release();
                emitter.onNext(false);
                emitter.onComplete();


            }

        });
    }

    /**
     * Holds cameraLock before stopping and closing the session, so a signal from onReady or
     * onClosed cannot arrive before await begins; await gives up the lock while it waits. The
     * permit keeps open and close out during the pause. Any exception is printed, and both are
     * released in finally.
     */
    public final void pausePreview() {
        cameraLock.lock();
        try {
            cameraOpenCloseLock.acquire();
            if (captureSession != null) captureSession.stopRepeating();
            if (captureSession != null) captureSession.close();
            if (captureSession != null) condition.await();
            // Set only after the session, if there is one, has reported ready or closed.
            state = CameraState.PREIVEWING_PAUSE;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cameraOpenCloseLock.release();
            cameraLock.unlock();
        }

    }

    /**
     * Copies the given surfaces into the held list, so later changes to the caller's list have no
     * effect; createPreviewSession reads the held list at subscription.
     */
    public final void setSurfaces(ArrayList<Surface> surfaces) {
        this.surfaces.clear();
        this.surfaces.addAll(surfaces);
    }

    /**
     * Returns false at once when no device is open at call time. Otherwise, on subscription, it
     * builds a preview request aimed at every held surface and configures a session on the same
     * list; the result comes from callbacks on the background handler.
     */
    public final Observable<Boolean> createPreviewSession() {
        final CameraDevice device = cameraDevice;
        if (device != null) {
            return Observable.create(new ObservableOnSubscribe<Boolean>() {

                @Override
                public final void subscribe(final ObservableEmitter<Boolean> it) {
                    try {

                        // A fresh builder replaces the old one, dropping fps, mode and face
                        // settings from earlier starts.
                        previewRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface surface : surfaces) {
                            if (previewRequestBuilder != null) previewRequestBuilder.addTarget(surface);
                        }
                        device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                captureSession = session;
                                if (!it.isDisposed()) {
                                    it.onNext(true);
                                    it.onComplete();
                                }

                            }

                            @Override
                            public void onReady(CameraCaptureSession session) {
                                super.onReady(session);
                                cameraLock.lock();
                                try {
                                    condition.signal();
                                } finally {
                                    cameraLock.unlock();
                                }
                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                super.onClosed(session);
                                cameraLock.lock();
                                try {
                                    condition.signal();
                                } finally {
                                    cameraLock.unlock();
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                // The device could not configure the given surfaces; the session
                                // is left unset, so the start methods return false.
                                state = CameraState.ERROR;
                                if (!it.isDisposed()) {
                                    it.onNext(false);
                                    it.onComplete();
                                }
                            }
                        }, backgroundHandler);
                    } catch (Exception e) {
                        // Covers failures thrown synchronously, for example when the device has
                        // already been closed.
                        e.printStackTrace();
                        it.onNext(false);
                        it.onComplete();
                    }
                }

            });
        } else {
            return Observable.just(false);
        }
    }

    /**
     * Samples the session and builder when called; if either is missing it returns false at once.
     * On subscription it sets the fps range and auto control and installs a repeating request.
     * True is emitted once the request is accepted, before any frame arrives.
     */
    public final Observable<Boolean> startPreview() {
        final CameraCaptureSession activeSession = captureSession;
        final CaptureRequest.Builder builder;
        if (activeSession != null && (builder = previewRequestBuilder) != null) {
            return Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public final void subscribe(final ObservableEmitter<Boolean> it) {
                    try {
                        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, findHighestFpsRange());
                        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                        activeSession.setRepeatingRequest(builder.build(), new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                                super.onCaptureStarted(session, request, timestamp, frameNumber);
                            }

                            @Override
                            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                                // Per-frame failures come after the observable has completed, so
                                // only the ERROR state records them; the emitted false is not
                                // delivered.
                                super.onCaptureFailed(session, request, failure);
                                state = CameraState.ERROR;
                                it.onNext(false);
                            }

                            @Override
                            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                super.onCaptureCompleted(session, request, result);

                            }
                        }, backgroundHandler);
                        state = CameraState.PREIVEWING;
                        it.onNext(true);
                        it.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        it.onNext(false);
                        it.onComplete();
                    }
                }
            });
        } else {
            return Observable.just(false);
        }
    }

    /**
     * Same as startPreview, but also turns on face detection; the new repeating request replaces
     * any the session was already running, since a session runs one at a time.
     */
    public final Observable<Boolean> startFaceDetection() {
        final CameraCaptureSession activeSession = captureSession;
        final CaptureRequest.Builder builder;
        if (activeSession != null && (builder = previewRequestBuilder) != null) {
            return Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public final void subscribe(final ObservableEmitter<Boolean> it) {
                    try {
                        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, findHighestFpsRange());
                        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                        // When SIMPLE was not listed this is 0, which asks for no face statistics,
                        // so lastFace never changes.
                        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode);

                        activeSession.setRepeatingRequest(builder.build(), new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                super.onCaptureCompleted(session, request, result);
                                // A missing result or face list counts as zero faces.
                                Face[] faces = result != null ? result.get(CaptureResult.STATISTICS_FACES) : null;
                                int count = faces != null ? faces.length : 0;
                                // Only a frame with exactly one face updates lastFace; frames with
                                // none or several keep the last value.
                                if (count == 1) {
                                    // Maps the face bounds from sensor active-array coordinates to
                                    // screen size, allowing for display rotation and sensor
                                    // orientation.
                                    RectF faceRegion = DisplayUtils.Companion.mapFaceRect(
                                            faces[0].getBounds(),
                                            activeArraySize,
                                            RootApplication.Companion.getScreenSize().toSize(),
                                            CameraController.this.getDisplayRotation(),
                                            CameraController.this.getSensorOrientation());

                                    // Stamped with wall-clock milliseconds, so callers can judge
                                    // how old the last detection is.
                                    lastFace = new FaceRegion(faceRegion, System.currentTimeMillis());
                                }

                            }
                        }, backgroundHandler);

                        state = CameraState.PREIVEWING;
                        it.onNext(true);
                        it.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        it.onNext(false);
                        it.onComplete();
                    }
                }
            });
        } else {
            return Observable.just(false);
        }

    }

    public final void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the original checked exception leaves
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }
    }

}
