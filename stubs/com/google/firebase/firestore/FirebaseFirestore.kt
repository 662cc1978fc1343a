// Stand-in for Cloud Firestore, which isn't served: documents are kept in memory and logged.
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.Date
import java.util.UUID

class FirebaseFirestore private constructor() {

    private val collections = mutableMapOf<String, CollectionReference>()

    @Synchronized
    fun collection(collectionPath: String): CollectionReference =
        collections.getOrPut(collectionPath) { CollectionReference(collectionPath) }

    internal companion object {
        val instance = FirebaseFirestore()
    }
}

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.instance

class CollectionReference internal constructor(val id: String) {

    /** The documents added so far, oldest first. */
    val documents: MutableList<Map<String, Any?>> = mutableListOf()

    /** A server timestamp becomes the time of the add. */
    @Synchronized
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val now = Date()
        // Every FieldValue becomes the device's clock at add time, where Firestore would stamp the
        // server's time.
        val document = data.mapValues { (_, value) -> if (value is FieldValue) now else value }
        // Ids here are UUIDs, while Firestore generates its own 20-character ids.
        val reference = DocumentReference("$id/${UUID.randomUUID()}")
        documents += document
        Log.i("FirebaseFirestore", "${reference.path}: $document")
        return Tasks.forResult(reference)
    }
}

class DocumentReference internal constructor(val path: String)

class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()
    }
}
