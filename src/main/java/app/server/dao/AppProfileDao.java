/*
 * Reads and writes the app's single stored profile record through Realm's default instance, keyed
 * by AppProfile.singleInstanceId. loadAppProfile creates that record on first use through
 * CreateProfileTransaction, which hands the new object back through a shared ObjectRef, and
 * saveAppProfile writes through SaveProfileTransaction. Callers reach one shared instance through
 * the companion, whose lazy value AppProfileDaoInitializer builds on first access.
 */
package app.server.dao;

import com.bramelor.newlassov2.model.AppProfile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import io.realm.Realm;

import org.jetbrains.annotations.NotNull;

public final class AppProfileDao {

    public static final AppProfileDaoCompanion companion = new AppProfileDaoCompanion(null);

    @NotNull
    public static final Lazy lazyInstance = LazyKt.lazy(AppProfileDaoInitializer.INSTANCE);

    @NotNull
    public final AppProfile loadAppProfile() {
        Realm realm = Realm.getDefaultInstance();
        Ref.ObjectRef<AppProfile> profile = new Ref.ObjectRef<>();
        profile.element = (AppProfile) realm.where(AppProfile.class).equalTo("rawId", AppProfile.singleInstanceId).findFirst();
        if (profile.element == null) {
            // The transaction stores the created object in profile, so the null check below fails
            // only if creation did not fill it.
            realm.executeTransaction(new CreateProfileTransaction(profile));
        }
        try {
            AppProfile current = profile.element;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            AppProfile copy = realm.copyFromRealm(current);
            Intrinsics.checkExpressionValueIsNotNull(copy, "realm.copyFromRealm(profile!!)");
            return copy;
        } finally {
            realm.close();
        }
    }

    public final void saveAppProfile(@NotNull AppProfile app) {
        Intrinsics.checkParameterIsNotNull(app, "app");
        // Profiles with any other rawId are ignored without error, so only the single record can
        // be written.
        if (Intrinsics.areEqual(app.getRawId(), AppProfile.singleInstanceId)) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(new SaveProfileTransaction(app));
            realm.close();
        }
    }

    public AppProfileDao() {
    }

    public static final class AppProfileDaoCompanion {
        public static final KProperty[] delegates = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppProfileDaoCompanion.class), "instance", "getInstance()Lcom/bramelor/newlassov2/model/dao/AppProfileDao;"))};

        public AppProfileDaoCompanion() {
        }

        public AppProfileDaoCompanion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final AppProfileDao getInstance() {
            Lazy lazy = getLazyInstance();
            KProperty delegate = delegates[0];
            return (AppProfileDao) lazy.getValue();
        }
    }

    public static Lazy getLazyInstance() {
        return lazyInstance;
    }
}
