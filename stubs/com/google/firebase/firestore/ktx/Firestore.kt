// Replacement for Cloud Firestore's Kotlin extension: `Firebase.firestore`, the process-wide in-memory store.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.instance
