/*
 * Realm transaction body that creates the single profile record and passes the created object back
 * to the caller through a shared reference.
 */
package app.server.dao;

import com.bramelor.newlassov2.model.AppProfile;

import kotlin.jvm.internal.Ref;

import io.realm.Realm;

public final class CreateProfileTransaction implements Realm.Transaction {
    public final Ref.ObjectRef<AppProfile> profileRef;

    public CreateProfileTransaction(Ref.ObjectRef<AppProfile> profileRef) {
        this.profileRef = profileRef;
    }

    @Override
    public final void execute(Realm it) {
        // The key singleInstanceId is the same value loadAppProfile queries for, so its later
        // lookups find this record.
        Object createObject = it.createObject(AppProfile.class, AppProfile.singleInstanceId);
        this.profileRef.element = (AppProfile) createObject;
    }
}
