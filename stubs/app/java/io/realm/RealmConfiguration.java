package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmConfiguration (see Realm in stubs/app). The name picks the
 * in-memory store that every Realm of this configuration shares; nothing is written to disk, so
 * the schema version and the migration and thread settings change nothing.
 */
public class RealmConfiguration {

    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
