// Stand-in for Firebase Auth's Kotlin extension: `Firebase.auth`, the process-wide sign-in stand-in.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.instance
