package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmObject (see Realm in stubs/app): the base class of stored
 * models. Models need a no-argument constructor; their fields are read by name.
 */
public abstract class RealmObject {
}
