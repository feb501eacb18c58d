/*
 * Lifecycle callbacks for start, stop, pause and resume, each without arguments.
 */
package app.practice.callback;

public interface PracticeListener {
    void onStart();

    void onStop();

    void onPause();

    void onResume();
}
