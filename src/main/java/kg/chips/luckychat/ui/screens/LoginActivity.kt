package kg.chips.luckychat.ui.screens

/**
 * Request codes; each value must stay distinct so results can be matched.
 */
const val WRITE_STORAGE_PERMISSION_CODE = 100
const val READ_STORAGE_PERMISSION_CODE = 101
const val RECORD_AUDIO_PERMISSION_CODE = 102
const val RC_SIGN_IN = 12
const val GOOGLE_AUTH = 6
