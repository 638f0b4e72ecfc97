/*
 * Holds one script record deserialized by Gson, reading the JSON key category_id into categoryId.
 */
package com.dalravex.app.data.model

import com.google.gson.annotations.SerializedName

data class ScriptItem(
    val id: Int,
    @SerializedName("category_id") val categoryId: Int,
    val title: String,
    val preview: String,
    val content: String,
    val weigh: Int
)
