/*
 * Tracks one interview run in one of two modes fixed at construction. Quick mode holds the full
 * question list and no current question; single mode holds one current question and an empty list.
 * The derived getters first call getAnswerPageType, and for page types 1–3 (only 2–3 in some
 * getters) they scan the list for the first question with answer status 0. Otherwise they read the
 * current question, falling back to fixed defaults when it is absent.
 */
package app.interview.model;

import com.bramelor.newlassov2.core.api.model.AnswerPageConfig;
import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.model.OptionsConfig;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.QuestionPageConfig;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 记录面试过程数据
 */
public final class InterviewProgress {
    public boolean quickMode;

    @NotNull
    public ArrayList<Question> questions;

    @NotNull
    public String sessionKey;

    @Nullable
    public Question currentQuestion;

    @Nullable
    public final String getAnswerBlobUrl() {
        Question question = this.currentQuestion;
        if (question != null) {
            return question.getAnswerBlobUrl();
        }
        // The quick-mode constructor sets no current question, so this empty string is the usual
        // result in that mode.
        return "";
    }

    public final int getAnswerLimitCount() {
        int answerPageType = this.getAnswerPageType();
        int limitCount = 1;
        // Outside types 1–3 the current question's config decides, and with no question or no
        // config the limit stays 1.
        if (answerPageType != 1 && answerPageType != 2 && answerPageType != 3) {
            Question question = this.currentQuestion;
            if (question != null) {
                AnswerPageConfig answerPageConfig = question.getAnswerPageConfig();
                if (answerPageConfig != null) {
                    limitCount = answerPageConfig.getAnswerLimitCount();
                }
            }
            return limitCount;
        }
        // 取第一道未作答题目的作答次数上限
        for (Question question : this.questions) {
            if (question.getAnswerStatus() != 0) {
                continue;
            }
            AnswerPageConfig answerPageConfig = question.getAnswerPageConfig();
            if (answerPageConfig != null) {
                limitCount = answerPageConfig.getAnswerLimitCount();
            }
            break;
        }
        return limitCount;
    }

    public final int getAnswerPageType() {
        if (this.quickMode) {
            // The list must be non-empty here, because CollectionsKt.first throws
            // NoSuchElementException on an empty list.
            return CollectionsKt.first(this.questions).getAnswerPageType();
        }
        Question question = this.currentQuestion;
        if (question != null) {
            return question.getAnswerPageType();
        }
        // 没有题目时的类型
        return -9999;
    }

    public final int getOverallAnswerStatus() {
        int answerPageType = this.getAnswerPageType();
        // Types 0 and 10 reuse the current question's own status, and types 1–3 summarise the
        // list. Any other type, including the -9999 no-question value, reports 0.
        if (answerPageType != 0) {
            if (answerPageType == 1 || answerPageType == 2 || answerPageType == 3) {
                // 只要还有未作答的题目就视为未完成
                for (Question question : this.questions) {
                    if (question.getAnswerStatus() == 0) {
                        return 0;
                    }
                }
                // Reached when no listed question has status 0: statuses [1, 2, 1] give 1, and an
                // empty list also gives 1.
                return 1;
            }
            if (answerPageType != 10) {
                return 0;
            }
        }
        Question question = this.currentQuestion;
        if (question != null) {
            return question.getAnswerStatus();
        }
        return 0;
    }

    public final int getAnsweredCount() {
        int answerPageType = this.getAnswerPageType();
        // Only types 2 and 3 read the list. Type 1 uses the current question, which the quick-mode
        // constructor leaves null, so the result there is 1.
        if (answerPageType != 2 && answerPageType != 3) {
            Question question = this.currentQuestion;
            if (question != null) {
                return question.getAnsweredCount();
            }
            return 1;
        }
        // Statuses [1, 0] with counts [4, 2] give 2, and if no question has status 0 the result is
        // 1.
        for (Question question : this.questions) {
            if (question.getAnswerStatus() == 0) {
                return question.getAnsweredCount();
            }
        }
        return 1;
    }

    @NotNull
    public final ArrayList<Question> getQuestions() {
        return this.questions;
    }

    @NotNull
    public final String getInterruptResumeId() {
        // Falls back to "1" when the first question's config or its id is null. questions.get(0)
        // throws IndexOutOfBoundsException on an empty list, and single mode always returns "-1".
        if (this.quickMode) {
            QuestionPageConfig questionPageConfig = this.questions.get(0)
                .getQuestionPageConfig();
            if (questionPageConfig != null) {
                String interruptResumeId = questionPageConfig.getInterruptResumeId();
                if (interruptResumeId != null) {
                    return interruptResumeId;
                }
            }
            return "1";
        }
        return "-1";
    }

    @Nullable
    public final OptionsConfig getOptionsConfig() {
        int answerPageType = this.getAnswerPageType();
        // The first question in list order that has an options config supplies it. For other
        // types, or when no question has one, the result is null.
        if (answerPageType == 2 || answerPageType == 3) {
            for (Question question : this.questions) {
                OptionsConfig optionsConfig2 = question.getOptionsConfig();
                if (optionsConfig2 == null) {
                    optionsConfig2 = null;
                }
                if (optionsConfig2 != null) {
                    return question.getOptionsConfig();
                }
            }
        }
        return null;
    }

    @NotNull
    public final String getQuestionId() {
        Question question = this.currentQuestion;
        if (question != null) {
            return question.getQuestionId();
        }
        return "-1";
    }

    @Nullable
    public final Question getCurrentQuestion() {
        return this.currentQuestion;
    }

    @NotNull
    public final String getSessionKey() {
        return this.sessionKey;
    }

    public final void setSessionKey(@NotNull String sessionKey) {
        Intrinsics.checkParameterIsNotNull(sessionKey, "<set-?>");
        this.sessionKey = sessionKey;
    }

    /**
     * The caller's list is kept by reference, so later changes to it show up in every derived
     * getter.
     */
    public InterviewProgress(@NotNull Interview interview, @NotNull ArrayList<Question> quickAllQuestions) {
        super();
        Intrinsics.checkParameterIsNotNull(interview, "interview");
        Intrinsics.checkParameterIsNotNull(quickAllQuestions, "quickAllQuestions");
        this.questions = new ArrayList<Question>();
        this.sessionKey = "";

        this.questions = quickAllQuestions;
        this.quickMode = true;
    }

    /**
     * quickMode stays false and the list stays empty, so the list-based branches fall back to
     * their defaults.
     */
    public InterviewProgress(@NotNull Interview interview, @NotNull Question question) {
        super();
        Intrinsics.checkParameterIsNotNull(interview, "interview");
        Intrinsics.checkParameterIsNotNull(question, "question");
        this.questions = new ArrayList<Question>();
        this.sessionKey = "";
        this.currentQuestion = question;
    }
}
