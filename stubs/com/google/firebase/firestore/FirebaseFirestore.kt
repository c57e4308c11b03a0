// Replacement for Cloud Firestore, a server that can't be had here: a small working store in memory,
// shared by the whole process, with the calls this app makes. Writes apply at once; results and snapshot
// listeners arrive on the main thread, as the real client's do. No data is built in.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.UUID

/**
 * Documents and snapshot listeners are kept in two maps keyed by full slash-joined path, a
 * collection lists the documents directly under its path, and each write posts the new snapshot to
 * that path's listeners.
 */
class FirebaseFirestore internal constructor() {
    internal val documents = HashMap<String, Map<String, Any?>>()
    internal val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        internal val instance = FirebaseFirestore()
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** Stops a snapshot listener: no event reaches it after remove(). */
fun interface ListenerRegistration {
    fun remove()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val order: Pair<String, Direction>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction) = Query(firestore, path, field to direction)

    fun get(): Task<QuerySnapshot> {
        var found = firestore.documents.filterKeys { it.substringBeforeLast('/') == path }
            .values.map { DocumentSnapshot(it) }
        if (order != null) {
            @Suppress("UNCHECKED_CAST")
            found = found.sortedWith(compareBy { it.get(order.first) as Comparable<Any>? })
            if (order.second == Direction.DESCENDING) found = found.reversed()
        }
        return Tasks.forResult(QuerySnapshot(found))
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Map<String, Any?>): Task<Void> = write(data.mapValues { (_, value) -> resolve(value, null) })

    fun update(field: String, value: Any?): Task<Void> {
        val old = firestore.documents[path]
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: no document to update: $path"))
        return write(old + (field to resolve(value, old[field])))
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registered = firestore.listeners.getOrPut(path) { mutableListOf() }
        registered.add(listener)
        val current = snapshot()
        Handler(Looper.getMainLooper()).post { if (listener in registered) listener.onEvent(current, null) }
        return ListenerRegistration { registered.remove(listener) }
    }

    private fun snapshot() = DocumentSnapshot(firestore.documents[path])

    private fun write(data: Map<String, Any?>): Task<Void> {
        firestore.documents[path] = data
        val current = snapshot()
        val registered = firestore.listeners[path].orEmpty()
        for (listener in registered.toList()) {
            Handler(Looper.getMainLooper()).post { if (listener in registered) listener.onEvent(current, null) }
        }
        return Tasks.forResult(null)
    }

    /** Applies a FieldValue to the stored value and keeps whole numbers as Long, as Firestore stores them. */
    private fun resolve(value: Any?, old: Any?): Any? = when (value) {
        is FieldValue -> value.transform(old)
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        else -> value
    }
}

class FieldValue private constructor(internal val transform: (Any?) -> Any?) {
    companion object {
        @JvmStatic
        fun increment(l: Long) = FieldValue { old -> ((old as? Number)?.toLong() ?: 0L) + l }

        @JvmStatic
        fun serverTimestamp() = FieldValue { Timestamp.now() }
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists() = data != null

    operator fun get(field: String): Any? = data?.get(field)

    /** Fills a class with a no-arg constructor through its setters, or its fields, named as the data's keys. */
    fun <T> toObject(valueType: Class<T>): T? {
        val fields = data ?: return null
        val result = valueType.getDeclaredConstructor().newInstance()
        for ((key, value) in fields) {
            val setter = valueType.methods.firstOrNull {
                it.name == "set" + key.replaceFirstChar(Char::uppercase) && it.parameterTypes.size == 1
            }
            if (setter != null) {
                // The stored value goes in unconverted, so a Long passed to an int setter throws
                // here, while Firestore's mapper converts numbers to the declared type.
                setter.invoke(result, value)
            } else {
                valueType.declaredFields.firstOrNull { it.name == key }?.apply { isAccessible = true }?.set(result, value)
            }
        }
        return result
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean
        get() = documents.isEmpty()
}
