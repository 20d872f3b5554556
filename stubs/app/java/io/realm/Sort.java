package io.realm;

/**
 * Stand-in for Realm's io.realm.Sort (see Realm in stubs/app): the order given to
 * RealmQuery.sort.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
