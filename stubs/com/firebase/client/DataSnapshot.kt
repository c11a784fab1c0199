// Stand-in for the legacy Firebase client's DataSnapshot: one child's name and JSON value.
package com.firebase.client

import com.fasterxml.jackson.databind.JsonNode

class DataSnapshot internal constructor(val key: String, private val node: JsonNode) {

    /** Scalars as String, Long, Double or Boolean; objects as Map. */
    val value: Any?
        get() = Firebase.mapper.convertValue(node, Any::class.java)

    fun <T> getValue(type: Class<T>): T? = Firebase.mapper.convertValue(node, type)

    override fun toString() = "DataSnapshot { key = $key, value = $node }"
}
