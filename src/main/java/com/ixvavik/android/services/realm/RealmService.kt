/*
 * Wraps Realm writes in RxJava Completables, so nothing runs until one is subscribed. Each run
 * opens the default Realm, makes its change in one transaction and closes the Realm again. The
 * work runs on whichever scheduler the caller subscribes on.
 */
package com.ixvavik.android.services.realm

import io.reactivex.Completable
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

open class RealmService<T : RealmObject, ID> {

    // Inserts the object, or replaces the one with the same primary key
    fun save(obj: T): Completable {
        return Completable.fromAction {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { it.insertOrUpdate(obj) }
            }
        }
    }

    fun delete(query: RealmQuery<T>): Completable {
        return Completable.fromAction {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { query.findAll().deleteAllFromRealm() }
            }
        }
    }
}
