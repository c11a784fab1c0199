// Stand-in for Firebase Storage's StorageMetadata: only the reference it describes.
package com.google.firebase.storage

/**
 * The real metadata also gives size, content type and times.
 */
class StorageMetadata internal constructor(val reference: StorageReference?)
