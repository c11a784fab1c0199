// Stand-in for Firebase Auth: the result of a successful sign-in.
package com.google.firebase.auth

/**
 * The real AuthResult is an interface that also gives additionalUserInfo.
 */
class AuthResult internal constructor(val user: FirebaseUser?)
