/*
 * Stores and fetches interviews, their questions and video files in Realm's default instance, and
 * builds in-memory sample interviews. Each query opens the default realm, finds matches, returns
 * copyFromRealm copies and closes the realm, so results stay readable after close and changes to
 * them are not stored until passed to a save method. The save methods upsert with insertOrUpdate
 * inside a transaction. Samples carry PLACEHOLDER_RAW_ID, which saveInterviewUnlessSample uses to
 * keep them out of storage. One shared instance is reached through the companion's lazy value.
 */
package app.server.dao;

import com.bramelor.newlassov2.core.api.model.AnswerPageConfig;
import com.bramelor.newlassov2.core.api.model.CandidateInfo;
import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.model.InterviewInfo;
import com.bramelor.newlassov2.core.api.model.JobInfo;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.QuestionPageConfig;
import com.bramelor.newlassov2.core.api.model.VideoFile;

import app.interview.model.ApiResponse;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InterviewDao {
    @NotNull
    public static final String DAO_TAG = "InterviewDao";
    @NotNull
    public static final String PLACEHOLDER_RAW_ID = "IamGroot";

    public static final InterviewDaoCompanion companion = new InterviewDaoCompanion(null);

    @NotNull
    public static final Lazy lazyInstance = LazyKt.lazy(InterviewDaoInitializer.INSTANCE);

    @NotNull
    public final Interview createSampleInterview() {
        Interview interview = new Interview();
        interview.setRawId(PLACEHOLDER_RAW_ID);
        InterviewInfo interviewInfo = new InterviewInfo();
        CandidateInfo candidateInfo = new CandidateInfo();
        JobInfo jobInfo = new JobInfo();
        candidateInfo.setName("Super Man");
        jobInfo.setCompany("Sample Company");
        jobInfo.setJobTitle("Sr. Android Engineer");
        interview.setInterviewInfo(interviewInfo);
        interview.setCandidateInfo(candidateInfo);
        interview.setJobInfo(jobInfo);

        Question question = new Question();
        QuestionPageConfig questionConfig = new QuestionPageConfig();
        AnswerPageConfig answerConfig = new AnswerPageConfig();


        question.setQuestionPageConfig(questionConfig);
        question.setAnswerPageConfig(answerConfig);
        question.setQuestionId("0");
        String greeting;
        // The greeting follows the device language: an exact "zh" gives the Chinese text, an exact
        // "vi" the Vietnamese text, and any other or null language the English text. Each string
        // is compared by hash first and then by equals, so a different string with a matching hash
        // still falls through to English.
        String language = Locale.getDefault().getLanguage();

        if (language != null) {
            int hashCode = language.hashCode();
            if (hashCode != 3763) {
                if (hashCode == 3886 && language.equals("zh")) {
                    greeting = "嗨!請您自我介紹.";
                } else {
                    greeting = "Hello! Please introduce yourself.";
                }
            } else if (language.equals("vi")) {
                greeting = "Xin chào! Xin giới thiệu bản thân.";
            } else {
                greeting = "Hello! Please introduce yourself.";
            }
        } else {
            greeting = "Hello! Please introduce yourself.";
        }

        question.setQuestionContent(greeting);
        // The answer language stays "zh-tw" whichever greeting was chosen; this sample sets an
        // answer limit time of 60 and a prepare limit time of 3.
        answerConfig.setAnswerLanguage("zh-tw");
        answerConfig.setAnswerLimitCount(-1);
        answerConfig.setAnswerLimitTime(60);
        answerConfig.setPrepareLimitTime(3);
        interview.getQuestions().add(question);
        return interview;
    }

    @NotNull
    public final ApiResponse<Interview> createSampleInterviewResponse() {
        Interview sample = new Interview();
        sample.setRawId(PLACEHOLDER_RAW_ID);

        InterviewInfo interviewInfo = new InterviewInfo();
        CandidateInfo candidateInfo = new CandidateInfo();
        JobInfo jobInfo = new JobInfo();
        candidateInfo.setName("Super Man");
        jobInfo.setCompany("Sample Company");
        jobInfo.setJobTitle("Sr. Android Engineer");
        sample.setInterviewInfo(interviewInfo);
        sample.setCandidateInfo(candidateInfo);
        sample.setJobInfo(jobInfo);

        Question motd = new Question();
        motd.setQuestionOrder(1);
        QuestionPageConfig questionPageConfig = new QuestionPageConfig();
        AnswerPageConfig answerPageConfig = new AnswerPageConfig();
        motd.setQuestionPageConfig(questionPageConfig);
        motd.setAnswerPageConfig(answerPageConfig);
        motd.setQuestionId("0");

        String content;
        // Same language choice as in createSampleInterview: an exact "zh" or "vi" picks its own
        // text, anything else or null gives English.
        String language = Locale.getDefault().getLanguage();

        if (language != null) {
            int hashCode = language.hashCode();
            if (hashCode != 3763) {
                if (hashCode == 3886 && language.equals("zh")) {
                    content = "嗨!請您自我介紹.";
                } else {
                    content = "Hello! Please introduce yourself.";
                }
            } else if (language.equals("vi")) {
                content = "Xin chào! Xin giới thiệu bản thân.";
            } else {
                content = "Hello! Please introduce yourself.";
            }
        } else {
            content = "Hello! Please introduce yourself.";
        }

        motd.setQuestionContent(content);
        answerPageConfig.setAnswerLanguage("zh-tw");
        answerPageConfig.setAnswerLimitCount(-1);
        answerPageConfig.setAnswerLimitTime(120);
        answerPageConfig.setPrepareLimitTime(3);

        // The intro question gets answer page type 10 and, unlike the other three, no
        // AnswerPageConfig.
        Question speed = new Question();
        speed.setAnswerStatus(0);
        speed.setQuestionOrder(2);
        speed.setQuestionPageConfig(new QuestionPageConfig());
        speed.setQuestionId("1");
        speed.setQuestionContent("接下來是快問快答");
        int intValue = 10;
        speed.setAnswerPageType(intValue);

        Question speedQuestion1 = new Question();
        Question speedQuestion2 = new Question();
        QuestionPageConfig speedQuestion1PageConfig = new QuestionPageConfig();
        AnswerPageConfig speedQuestion1AnswerConfig = new AnswerPageConfig();
        QuestionPageConfig speedQuestion2PageConfig = new QuestionPageConfig();
        AnswerPageConfig speedQuestion2AnswerConfig = new AnswerPageConfig();
        speedQuestion1.setQuestionId("47");
        speedQuestion2.setQuestionId("48");

        // intValue is reused: it held 10 for the intro question and now gives both follow-up
        // questions answer page type 1.
        intValue = 1;
        speedQuestion1.setAnswerPageType(intValue);
        speedQuestion2.setAnswerPageType(intValue);
        speedQuestion1.setAnswerStatus(0);
        speedQuestion2.setAnswerStatus(0);
        speedQuestion1.setQuestionOrder(3);
        speedQuestion2.setQuestionOrder(4);
        speedQuestion1.setQuestionContent("你最喜歡的事情");
        speedQuestion2.setQuestionContent("如果可以發懶一天，你想做什麼");
        speedQuestion1.setQuestionPageConfig(speedQuestion1PageConfig);
        speedQuestion1.setAnswerPageConfig(speedQuestion1AnswerConfig);
        speedQuestion2.setQuestionPageConfig(speedQuestion2PageConfig);
        speedQuestion2.setAnswerPageConfig(speedQuestion2AnswerConfig);
        // Both follow-ups share the same answer settings, an answer limit time of 7 and a prepare
        // limit time of 3, far shorter than the greeting's 120.
        speedQuestion1AnswerConfig.setAnswerLanguage("zh-tw");
        speedQuestion1AnswerConfig.setAnswerLimitCount(-1);
        speedQuestion1AnswerConfig.setAnswerLimitTime(7);
        speedQuestion1AnswerConfig.setPrepareLimitTime(3);
        speedQuestion2AnswerConfig.setAnswerLanguage("zh-tw");
        speedQuestion2AnswerConfig.setAnswerLimitCount(-1);
        speedQuestion2AnswerConfig.setAnswerLimitTime(7);
        speedQuestion2AnswerConfig.setPrepareLimitTime(3);
        // The interrupt resume id "1" equals the questionId given to the intro question above.
        speedQuestion1PageConfig.setInterruptResumeId("1");
        speedQuestion2PageConfig.setInterruptResumeId("1");

        // Insertion order matches questionOrder 1 to 4: greeting, intro, then the two follow-ups.
        sample.getQuestions().add(motd);
        sample.getQuestions().add(speed);
        sample.getQuestions().add(speedQuestion1);
        sample.getQuestions().add(speedQuestion2);
        ApiResponse<Interview> result = new ApiResponse<>();
        result.setCode(ApiResponse.SUCCESS_CODE);
        result.setResult(sample);

        return result;
    }

    /**
     * Upserts the interview with insertOrUpdate in its own transaction whatever its rawId, so a
     * sample passed here is stored; saveInterviewUnlessSample is the variant that skips samples.
     */
    public final void saveInterview(@NotNull Interview obj) throws IOException {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        Realm realm = Realm.getDefaultInstance();
        // Closes the realm afterwards, keeping the original error if one was thrown
        try {
            realm.beginTransaction();
            realm.insertOrUpdate(obj);
            realm.commitTransaction();
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(realm, th);
            }
        }
        // Reached only when the commit succeeded; the null cause closes the realm normally.
        CloseableKt.closeFinally(realm, null);
    }

    @Nullable
    public final Interview findInterviewById(@NotNull String interviewId) {
        Intrinsics.checkParameterIsNotNull(interviewId, "interviewId");
        Realm realm = Realm.getDefaultInstance();
        Interview interviewRef = realm.where(Interview.class).equalTo("interviewInfo.interviewId", interviewId).findFirst();
        Interview interview  = interviewRef == null ? null : realm.copyFromRealm(interviewRef);
        realm.close();
        return interview;
    }

    @Nullable
    public final Interview findInterviewByInvitationCode(@NotNull String code) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        Realm realm = Realm.getDefaultInstance();
        Interview interviewRef = realm.where(Interview.class).equalTo("invitationCode", code).findFirst();
        Interview interview = interviewRef == null ? null : realm.copyFromRealm(interviewRef);
        realm.close();
        return interview;
    }

    @Nullable
    public final Question findQuestion(@NotNull String interviewRawId, @NotNull String questionId) {
        Intrinsics.checkParameterIsNotNull(interviewRawId, "interviewRawId");
        Intrinsics.checkParameterIsNotNull(questionId, "questionId");
        Realm realm = Realm.getDefaultInstance();
        Interview interview = realm.where(Interview.class).equalTo("rawId", interviewRawId).findFirst();
        RealmList<Question> questions;
        if(interview == null || interview.getQuestions() == null) {
            questions = new RealmList<>();
        } else {
            questions = interview.getQuestions();
        }
        for(Question question : questions) {
            if(Intrinsics.areEqual(question.getQuestionId(), questionId)) {
                // The copy is made before closing because the managed question becomes unreadable
                // once the realm closes.
                Question copy = realm.copyFromRealm(question);
                realm.close();
                return copy;
            }
        }
        realm.close();
        return null;
    }

    @NotNull
    public final List<Interview> listActiveInterviews() {
        Realm realm = Realm.getDefaultInstance();
        // The chained notEqualTo conditions are combined with AND, so a status must differ from
        // all three values to be kept.
        RealmResults<Interview> results = realm.where(Interview.class).
                notEqualTo("interviewInfo.status", Integer.valueOf(4)).
                notEqualTo("interviewInfo.status", Integer.valueOf(3))
                .notEqualTo("interviewInfo.status", Integer.valueOf(5))
                .findAll();
        ArrayList<Interview> copies = new ArrayList<>();
        for(Interview interview : results) {
            copies.add(realm.copyFromRealm(interview));
        }
        realm.close();
        return copies;
    }

    public final void saveInterviewUnlessSample(@NotNull Interview obj) throws IOException {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        // Sample interviews return here without opening the realm; any other rawId is upserted
        // exactly as in saveInterview.
        if (Intrinsics.areEqual(obj.getRawId(), PLACEHOLDER_RAW_ID)) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.insertOrUpdate(obj);
            realm.commitTransaction();
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(realm, th);
            }
        }
        CloseableKt.closeFinally(realm, null);
    }

    /**
     * Upserts a single question by itself in its own transaction.
     */
    public final void saveQuestion(@NotNull Question obj) {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.insertOrUpdate(obj);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Upserts a video file, closing the realm with the same error handling as saveInterview.
     */
    public final void saveVideoFile(@NotNull VideoFile obj) throws IOException {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.insertOrUpdate(obj);
            realm.commitTransaction();
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(realm, th);
            }
        }
        CloseableKt.closeFinally(realm, null);
    }

    public InterviewDao() {
    }

    public static final class InterviewDaoCompanion {
        public static final KProperty[] delegates = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(InterviewDaoCompanion.class), "instance", "getInstance()Lcom/bramelor/newlassov2/model/dao/InterviewDao;"))};

        public InterviewDaoCompanion() {
        }

        public InterviewDaoCompanion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final InterviewDao getInstance() {
            Lazy lazy = getLazyInstance();
            KProperty delegate = delegates[0];
            return (InterviewDao) lazy.getValue();
        }
    }

    public static Lazy getLazyInstance() {
        return lazyInstance;
    }
}
