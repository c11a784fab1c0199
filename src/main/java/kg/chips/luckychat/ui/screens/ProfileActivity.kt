package kg.chips.luckychat.ui.screens

/**
 * Image-picker request code; matches PICK_IMAGE_REQUEST in ChatActivity.
 */
private const val PICK_IMAGE = 234
