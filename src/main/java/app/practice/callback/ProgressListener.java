/*
 * Two no-argument callbacks, one for a skip and one for finishing.
 */
package app.practice.callback;

public interface ProgressListener {
    void onSkip();

    void onFinish();
}
