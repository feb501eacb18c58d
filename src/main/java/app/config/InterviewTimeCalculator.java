/*
 * Totals the answering time allowed for an interview, in milliseconds. It sums each question's
 * answer limit, skipping questions of page type 10 and those with answer status 1 or 2, and then
 * scales the sum by the application-wide time factor.
 */
package app.config;

import com.bramelor.newlassov2.RootApplication;
import com.bramelor.newlassov2.core.api.model.AnswerPageConfig;
import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.model.Question;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * 用于计算 Interview 的信息
 */
public final class InterviewTimeCalculator {

  public static final class Companion {

    public Companion() {
      // Do Nothing
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public final long getTotalAnswerTimeMs(@NotNull Interview interview) {
      Intrinsics.checkParameterIsNotNull(interview, "interview");

      // The int cast drops any fraction of the factor, so 1.5 counts as 1.
      int timeFactor=(int) RootApplication.Companion.getTimeFactor();

      int time = 0;

      for (Question question : interview.getQuestions()) {
        if (question.getAnswerPageType() == 10) continue;
        AnswerPageConfig answerPageConfig = question.getAnswerPageConfig();
        // A question without a page config adds 0.
        int limitTime = answerPageConfig != null ? answerPageConfig.getAnswerLimitTime() : 0;
        int answerStatus = question.getAnswerStatus();
        // Questions with status 1 or 2 are not counted
        if (answerStatus != 1 && answerStatus != 2) {
          time += limitTime;
        }
      }

      // The limits are treated as seconds: a factor of 2 with limits of 30 and 60 gives 2 * 90 *
      // 1000 = 180000 ms.
      return (long) (timeFactor * time) * 1000;
    }

  }

  public static final Companion Companion = new Companion(null);

  public static final long getTotalAnswerTimeMs(@NotNull Interview interview) {
    return Companion.getTotalAnswerTimeMs(interview);
  }
}
