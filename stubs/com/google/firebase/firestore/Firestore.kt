// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, a server, not served by Maven
// Central): a document store kept in memory for the process. Documents live under
// "collection/document" paths; get and set answer with completed Tasks from play-services-tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.instance

class FirebaseFirestore private constructor() {
    companion object {
        val instance = FirebaseFirestore()
    }

    internal val documents = java.util.concurrent.ConcurrentHashMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, path, documentPath)
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    collectionPath: String,
    private val id: String,
) {
    private val path = "$collectionPath/$id"

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.documents[path]))

    /** Stores a map as given, or an object's fields as a map. */
    fun set(data: Any): Task<Void> {
        @Suppress("UNCHECKED_CAST")
        db.documents[path] = DocumentMapper.toValue(data) as Map<String, Any?>
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(val id: String, private val stored: Map<String, Any?>?) {
    fun exists(): Boolean = stored != null

    val data: Map<String, Any?>?
        get() = stored?.toMap()

    fun <T> toObject(valueType: Class<T>): T? =
        stored?.let { valueType.cast(DocumentMapper.fromValue(it, valueType)) }
}
