package com.draratix.android.sdk.utility

import org.json.JSONObject

/**
 * A missing key and an explicit JSON null both give null, so callers need no has() check.
 */
fun getStringOrNull(key: String, json: JSONObject): String? {
    // isNull also covers absent keys, so getString only runs on a present, non-null value.
    return if (json.isNull(key)) null else json.getString(key)
}
