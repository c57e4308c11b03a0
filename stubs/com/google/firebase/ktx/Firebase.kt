// Stand-in for the Firebase entry point (com.google.firebase.ktx.Firebase), which can't be had here:
// the receiver of the `Firebase.auth` and `Firebase.firestore` replacements in stubs/.
package com.google.firebase.ktx

object Firebase
