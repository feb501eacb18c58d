/*
 * Declares the events a practice session reports: lifecycle steps, retries and resets, errors, and
 * question, answer and item changes that carry the current InterviewProgress.
 */
package app.practice.callback;

import app.interview.model.InterviewProgress;
import app.practice.error.PracticeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PracticeCallback {
    void onStart();

    void onPause();

    void onStop();

    /**
     * Only this callback allows a null argument; the progress events all require non-null
     * progress.
     */
    void onError(@Nullable PracticeException exception);

    void onQuestionLoaded(@NotNull InterviewProgress progress);

    void onAnswerSelected(@NotNull InterviewProgress progress);

    void onAnswerChecked(@NotNull InterviewProgress progress);

    void onAnswerCleared(@NotNull InterviewProgress progress);

    void onRetry();

    void onReset();

    void onItemSelected(@NotNull InterviewProgress progress);

    void onFinish();

}
