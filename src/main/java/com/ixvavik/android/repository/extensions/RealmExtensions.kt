package com.ixvavik.android.repository.extensions

import com.ixvavik.android.repository.executors.UIThread
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmObject
import io.realm.RealmResults

// Emits detached copies of the results now and on every change, until unsubscribed
fun <T : RealmObject> RealmResults<T>.toFlowableList(realm: Realm): Flowable<List<T>> {
    return Flowable.create({ emitter ->
        val listener = RealmChangeListener<RealmResults<T>> { emitter.onNext(realm.copyFromRealm(it)) }
        emitter.setCancellable {
            removeChangeListener(listener)
            realm.close()
        }
        addChangeListener(listener)
        emitter.onNext(realm.copyFromRealm(this))
    }, BackpressureStrategy.LATEST)
}

// Realm notifies on the looper thread that subscribed
fun <T> Flowable<T>.addRealmSchedulers(): Flowable<T> {
    val uiThread = UIThread()
    return subscribeOn(uiThread.scheduler).unsubscribeOn(uiThread.scheduler)
}
