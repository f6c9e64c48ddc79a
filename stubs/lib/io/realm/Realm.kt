// Stand-in for Realm (its native library can't load on the JVM): an object store keyed by class and
// primary key, kept as JSON in a file in the app's files dir, with queries by field and change
// notifications on the main thread. Only what the app's code calls.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.io.File

open class RealmObject

class RealmList<E> : ArrayList<E>()

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}

class Realm private constructor() : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    /**
     * Realm runs a transaction atomically and rolls it back on an exception. Here each write
     * inside it commits on its own, and earlier writes stay if a later step throws.
     */
    fun executeTransaction(transaction: Transaction) {
        transaction.execute(this)
    }

    /**
     * Realm throws if this is called outside a transaction; the stub makes no such check.
     */
    fun insertOrUpdate(obj: RealmObject) {
        synchronized(store) {
            store.getOrPut(obj.javaClass.name) { LinkedHashMap() }[primaryKey(obj)] = copy(obj)
            commit()
        }
    }

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> = objects.map { copy(it) }

    override fun close() {}

    companion object {
        private val gson = Gson()
        private val store = LinkedHashMap<String, LinkedHashMap<Any?, RealmObject>>()
        private val listeners = ArrayList<Pair<RealmResults<*>, RealmChangeListener<*>>>()
        private var file: File? = null

        // Loads the store kept in the app's files dir
        fun init(context: Context) {
            val realmFile = File(context.filesDir, "default.realm")
            file = realmFile
            synchronized(store) {
                store.clear()
                listeners.clear()
                if (realmFile.exists()) {
                    gson.fromJson(realmFile.readText(), JsonObject::class.java).entrySet().forEach { (className, objects) ->
                        val clazz = Class.forName(className)
                        val table = store.getOrPut(className) { LinkedHashMap() }
                        objects.asJsonArray.forEach {
                            val obj = gson.fromJson(it, clazz) as RealmObject
                            table[primaryKey(obj)] = obj
                        }
                    }
                }
            }
        }

        fun getDefaultInstance(): Realm = Realm()

        internal fun <E : RealmObject> objects(clazz: Class<E>): List<E> = synchronized(store) {
            store[clazz.name]?.values?.map { clazz.cast(it) } ?: emptyList()
        }

        internal fun delete(objects: List<RealmObject>) {
            synchronized(store) {
                objects.forEach { store[it.javaClass.name]?.remove(primaryKey(it)) }
                commit()
            }
        }

        internal fun addListener(results: RealmResults<*>, listener: RealmChangeListener<*>) {
            synchronized(store) { listeners.add(results to listener) }
        }

        internal fun removeListener(listener: RealmChangeListener<*>) {
            synchronized(store) { listeners.removeAll { it.second === listener } }
        }

        // Writes the file, then tells every listener on the main thread; called holding the store's lock
        @Suppress("UNCHECKED_CAST")
        private fun commit() {
            file?.writeText(gson.toJson(store.mapValues { it.value.values }))
            val handler = Handler(Looper.getMainLooper())
            ArrayList(listeners).forEach { (results, listener) ->
                handler.post { (listener as RealmChangeListener<RealmResults<*>>).onChange(results) }
            }
        }

        private fun primaryKey(obj: RealmObject): Any? {
            val field = obj.javaClass.declaredFields.first { it.isAnnotationPresent(PrimaryKey::class.java) }
            field.isAccessible = true
            return field.get(obj)
        }

        private fun <E : RealmObject> copy(obj: E): E = gson.fromJson(gson.toJson(obj), obj.javaClass)
    }
}

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {

    private val conditions = ArrayList<(E) -> Boolean>()

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> {
        val field = clazz.getDeclaredField(fieldName).apply { isAccessible = true }
        conditions.add { field.get(it) == value }
        return this
    }

    fun findAll(): RealmResults<E> = RealmResults(this)

    /**
     * Unlike Realm, nothing loads in the background here; each read of the results runs the query
     * at once.
     */
    fun findAllAsync(): RealmResults<E> = RealmResults(this)

    internal fun matches(): List<E> = Realm.objects(clazz).filter { obj -> conditions.all { it(obj) } }
}

// Live results: each read runs the query again
class RealmResults<E : RealmObject> internal constructor(private val query: RealmQuery<E>) : AbstractList<E>() {

    override val size: Int get() = query.matches().size

    override fun get(index: Int): E = query.matches()[index]

    override fun iterator(): Iterator<E> = query.matches().iterator()

    /**
     * Here the listener is called on the main thread after every write to any class, while Realm
     * delivers the calls on the thread that added the listener.
     */
    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) = Realm.addListener(this, listener)

    fun removeChangeListener(listener: RealmChangeListener<RealmResults<E>>) = Realm.removeListener(listener)

    fun deleteAllFromRealm(): Boolean {
        val matches = query.matches()
        Realm.delete(matches)
        return matches.isNotEmpty()
    }
}
