// Stand-in for Google's push service (Firebase Cloud Messaging), which can't be reached here. It never
// fails: the token is this app instance's own registration id, a random one made once.
package com.google.firebase.messaging

import android.os.Handler
import android.os.Looper

import java.util.UUID

class FirebaseMessaging private constructor() {
    private val id = UUID.randomUUID().toString()

    val token: Task get() = Task(id)

    // Hands the token to the success listener on the main thread, as the real task does.
    class Task(private val value: String) {
        fun addOnSuccessListener(listener: (String) -> Unit): Task {
            Handler(Looper.getMainLooper()).post { listener(value) }
            return this
        }

        fun addOnFailureListener(listener: (Exception) -> Unit): Task = this
    }

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic fun getInstance(): FirebaseMessaging = shared
    }
}
