/*
 * Holds the shared tag string that logging calls pass as their tag.
 */
package kg.chips.luckychat

class Constants {
    companion object {
        const val LOG_TAG = "kg.chips.luckychat"
    }
}
