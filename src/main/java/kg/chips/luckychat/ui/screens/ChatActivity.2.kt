package kg.chips.luckychat.ui.screens

/**
 * Request code that marks the picked-image result; ProfileActivity also uses 234.
 */
const val PICK_IMAGE_REQUEST = 234
