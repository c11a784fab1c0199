// Stand-in for Firebase Auth: one in-process account store holding email/password accounts and the
// accounts that the Google and Facebook sign-in stand-ins hand over, plus the signed-in user.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest
import java.util.Locale

/**
 * Accounts live only in process memory; the real service stores them server-side and restores the
 * signed-in user after restart.
 */
class FirebaseAuth private constructor() {

    private class PasswordAccount(val password: String, val user: FirebaseUser)

    private class ProviderProfile(
        val providerUserId: String,
        val displayName: String?,
        val email: String?,
        val photoUrl: Uri?
    )

    // Keyed by the lower-cased email.
    private val passwordAccounts = HashMap<String, PasswordAccount>()

    // Keyed by "provider:token", filled when a provider's sign-in screen hands an account over.
    private val providerTokens = HashMap<String, ProviderProfile>()

    // Keyed by "provider:providerUserId", so the same provider account always gets the same user.
    private val providerUsers = HashMap<String, FirebaseUser>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = passwordAccounts[emailKey(email)]
        if (account == null || account.password != password) {
            return failure("ERROR_INVALID_CREDENTIAL",
                    "The password is invalid or there is no account for this email address.")
        }
        return signedIn(account.user)
    }

    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val profile = providerTokens[credential.provider + ":" + credential.token]
            ?: return failure("ERROR_INVALID_CREDENTIAL",
                    "The supplied ${credential.provider} credential is invalid or has expired.")
        val userKey = credential.provider + ":" + profile.providerUserId
        val user = providerUsers.getOrPut(userKey) {
            FirebaseUser(uidFor(userKey), profile.displayName, profile.email, profile.photoUrl)
        }
        return signedIn(user)
    }

    /** Adds an email/password account and signs it in; fails for a blank field or a taken email. */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = emailKey(email)
        return when {
            // Only a blank email fails here; the real service also rejects a malformed address.
            key.isEmpty() -> failure<AuthResult>("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            // Only an empty password is refused; the real service rejects any shorter than six
            // characters.
            password.isEmpty() -> failure<AuthResult>("ERROR_WEAK_PASSWORD", "The password must not be empty.")
            passwordAccounts.containsKey(key) -> failure<AuthResult>("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account.")
            else -> {
                val user = FirebaseUser(uidFor("password:$key"), null, email.trim(), null)
                passwordAccounts[key] = PasswordAccount(password, user)
                signedIn(user)
            }
        }
    }

    /** Signs the current user out; accounts stay stored. */
    fun signOut() {
        currentUser = null
    }

    /** Called by the provider stand-ins when their sign-in screen hands an account over. */
    @Synchronized
    internal fun registerProviderAccount(
        provider: String,
        token: String,
        providerUserId: String,
        displayName: String?,
        email: String?,
        photoUrl: Uri?
    ) {
        providerTokens["$provider:$token"] = ProviderProfile(providerUserId, displayName, email, photoUrl)
    }

    /** Backs FirebaseUser.updateEmail; an email/password account then signs in with the new email. */
    @Synchronized
    internal fun changeEmail(user: FirebaseUser, email: String): Task<Void> {
        val newKey = emailKey(email)
        if (newKey.isEmpty()) {
            return failure("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        val holder = passwordAccounts[newKey]
        if (holder != null && holder.user !== user) {
            return failure("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        }
        val oldKey = user.email?.let { emailKey(it) }
        val account = oldKey?.let { passwordAccounts[it] }
        if (oldKey != null && account != null && account.user === user) {
            passwordAccounts.remove(oldKey)
            passwordAccounts[newKey] = account
        }
        user.email = email.trim()
        return Tasks.forResult<Void>(null)
    }

    /**
     * The Task is already complete, whereas real sign-in calls finish after a network round trip.
     */
    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun <T> failure(code: String, message: String): Task<T> =
        Tasks.forException<T>(FirebaseAuthException(code, message))

    private fun emailKey(email: String): String = email.trim().lowercase(Locale.ROOT)

    // 28 hex characters (letters and digits only), derived from the account so it is stable.
    private fun uidFor(accountKey: String): String =
        MessageDigest.getInstance("SHA-1").digest(accountKey.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
