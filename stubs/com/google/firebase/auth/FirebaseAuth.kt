// Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here: anonymous sign-in
// gives a fresh local user with a new uid; nothing leaves the process. A test may set currentUser itself.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser(val uid: String, val displayName: String?, val photoUrl: Uri?)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuth internal constructor() {
    var currentUser: FirebaseUser? = null

    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), null, null)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        internal val instance = FirebaseAuth()
    }
}
