/*
 * Upgrades a Realm database schema one version at a time, from the stored version up to the new
 * one. Each pass of the loop adds required fields according to the version it is leaving, and it
 * skips any class the schema lacks. Passes run in order, so migrating from 1 to 5 adds
 * jobDetailUrl at 1, nothing at 2, the two CandidateInfo fields at 3, and invitationCode and
 * interruptCount at 4, then stops at 5.
 */
package app.config;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import org.jetbrains.annotations.Nullable;

public final class SchemaMigration implements RealmMigration {


    /**
     * Does nothing when realm or its schema is null, and does nothing when newSchemaVersion is not
     * above oldSchemaVersion.
     */
    @Override
    public void migrate(@Nullable final DynamicRealm realm, final long oldSchemaVersion, final long newSchemaVersion) {


        // The parameter is final, so this copy is what the loop advances.
        long oldVersion = oldSchemaVersion;

        final RealmSchema schema;
        if (realm != null) {
            schema = realm.getSchema();
            if (schema != null) {
                // Each step upgrades the schema by one version; version 2 needs no change.
                while (newSchemaVersion > oldVersion) {
                    // Leaving version 1 adds a required jobDetailUrl string to JobInfo.
                    if (oldVersion == 1L) {
                        {
                            final RealmObjectSchema schema1 = schema.get("JobInfo");
                            if (schema1 != null) {

                                schema1.addField("jobDetailUrl", String.class, FieldAttribute.REQUIRED);
                            }
                        }
                    } else if (oldVersion != 2L) {
                        // Versions 2 and above 4 reach here with no change, and only 3 and 4 add
                        // fields.
                        if (oldVersion == 3L) {
                            {
                                final RealmObjectSchema schema1 = schema.get("CandidateInfo");
                                if (schema1 != null) {

                                    schema1.addField("privacyConsent", Boolean.TYPE, FieldAttribute.REQUIRED);
                                }
                            }
                            {
                                final RealmObjectSchema schema1 = schema.get("CandidateInfo");
                                if (schema1 != null) {

                                    schema1.addField("privacyPolicyLink", String.class, FieldAttribute.REQUIRED);
                                }
                            }
                        } else if (oldVersion == 4L) {
                            {
                                // Leaving version 4 adds invitationCode to Interview and
                                // interruptCount to Question, and each is added only if its class
                                // exists.
                                final RealmObjectSchema schema1 = schema.get("Interview");
                                if (schema1 != null) {

                                    schema1.addField("invitationCode", String.class, FieldAttribute.REQUIRED);
                                }
                            }
                            {
                                final RealmObjectSchema schema1 = schema.get("Question");
                                if (schema1 != null) {

                                    schema1.addField("interruptCount", Integer.TYPE, FieldAttribute.REQUIRED);
                                }
                            }
                        }
                    }
                    // Steps one version per pass; starting at 3 with a target of 5 runs the 3 and
                    // 4 steps, then exits when oldVersion equals 5.
                    oldVersion++;
                }
            }
        }
    }
}
