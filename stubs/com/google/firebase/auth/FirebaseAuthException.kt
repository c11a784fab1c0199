// Stand-in for Firebase Auth: the exception a failed sign-in or account Task carries.
package com.google.firebase.auth

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
