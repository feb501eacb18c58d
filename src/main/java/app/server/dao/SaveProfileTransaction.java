/*
 * Realm transaction body that upserts the given profile, used by AppProfileDao.saveAppProfile
 * after it has checked the profile's rawId.
 */
package app.server.dao;

import com.bramelor.newlassov2.model.AppProfile;

import io.realm.Realm;

public final class SaveProfileTransaction implements Realm.Transaction {
    public final AppProfile app;

    public SaveProfileTransaction(AppProfile app) {
        this.app = app;
    }

    @Override
    public final void execute(Realm it) {
        it.insertOrUpdate(this.app);
    }
}
