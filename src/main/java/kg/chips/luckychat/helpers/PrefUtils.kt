/*
 * Keeps app settings and session data in one private SharedPreferences file behind a singleton
 * with typed properties. Each key is paired with the default returned when it is absent. Getters
 * read with that default, and setters write through the private edit helper. init must run before
 * any other member is used.
 */
package kg.chips.luckychat.helpers

import android.content.Context
import android.content.SharedPreferences

object PrefUtils {

    /**
     * lateinit, so any property, containsKey or remove used before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences
    private const val NAME = "ReceiptsForYou"
    private const val MODE = Context.MODE_PRIVATE

    /**
     * Each pair is key name to default value; for example, firstRun reads true until something
     * stores false.
     */
    private val IS_FIRST_RUN_PREF = "is_first_run" to true
    private val LOCALE_PREF = "locale" to "en"
    private val HAS_RELATIVE_CONTACTS = "has_emergency_num" to false
    fun containsKey(key: String): Boolean {
        return preferences.contains(key)
    }
    fun remove(key: String) {
        // Removal goes through the same edit helper, so it is applied rather than committed.
        preferences.edit { edit -> edit.remove(key) }
    }
    private val IS_LOGGED_IN = "is_logged_in" to false
    private val TOKEN = "token" to ""
    private val ID = "id" to 0
    private val REFRESH_TOKEN = "refresh_token" to ""

    private val CONTACTS_LIST = "contacts_list" to "[]"
    private val RELATIVES_CONTACTS_LIST = "relatives_contacts_list" to "[]"

    private val SHOW_BLOG_EXPLANATION = "show_blog_explanation" to true
    private val SHOW_IMPORTANT_INFO_EXPLANATION = "show_important_info_explanation" to true


    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * Runs the operation on a fresh editor, then calls apply(). This updates the in-memory map at
     * once and writes to disk in the background, so a read right after a set sees the new value.
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }


    var firstRun: Boolean
        get() {
            return preferences.getBoolean(IS_FIRST_RUN_PREF.first, IS_FIRST_RUN_PREF.second)
        }
        set(value) {
            preferences.edit { edit -> edit.putBoolean(IS_FIRST_RUN_PREF.first, value) }
        }
    var locale: String
        get() {
            // The default is non-null and the setter only stores non-null strings, so this
            // getString does not return null through this object.
            return preferences.getString(LOCALE_PREF.first, LOCALE_PREF.second)!!
        }
        set(value) {
            preferences.edit { edit -> edit.putString(LOCALE_PREF.first, value) }
        }

    /**
     * The login flag is stored on its own; setting it leaves token and id unchanged.
     */
    var logIn: Boolean
        get() {
            return preferences.getBoolean(IS_LOGGED_IN.first, IS_LOGGED_IN.second)
        }
        set(value) {
            preferences.edit { edit ->
                edit.putBoolean(IS_LOGGED_IN.first, value)
            }
        }

    var id: Int
        get() {
            // Reads 0 when no id has been stored.
            return preferences.getInt(ID.first, ID.second)
        }
        set(value) {
            preferences.edit { edit ->
                edit.putInt(ID.first, value)
            }
        }

    var token: String
        get() {
            // Reads an empty string when no token has been stored.
            return preferences.getString(TOKEN.first, TOKEN.second)!!
        }
        set(value) {
            preferences.edit { edit ->
                edit.putString(TOKEN.first, value)
            }
        }

    var hasRelativesNumbers: Boolean
        get() {
            return preferences.getBoolean(HAS_RELATIVE_CONTACTS.first, HAS_RELATIVE_CONTACTS.second)
        }
        set(value) {
            preferences.edit { edit ->
                edit.putBoolean(HAS_RELATIVE_CONTACTS.first, value)
            }
        }


        var showBlogExplanation: Boolean
            get() {
                return preferences.getBoolean(SHOW_BLOG_EXPLANATION.first, SHOW_BLOG_EXPLANATION.second)
            }
            set(value) {
                preferences.edit { edit ->
                    edit.putBoolean(SHOW_BLOG_EXPLANATION.first, value)
                }
            }

        var showImportantInfoExplanation: Boolean
            get() {
                return preferences.getBoolean(SHOW_IMPORTANT_INFO_EXPLANATION.first, SHOW_IMPORTANT_INFO_EXPLANATION.second)
            }
            set(value) {
                preferences.edit { edit ->
                    edit.putBoolean(SHOW_IMPORTANT_INFO_EXPLANATION.first, value)
                }
            }

    }
