/*
 * Holds one video record deserialized by Gson, mapping snake_case JSON keys onto camelCase fields.
 */
package com.dalravex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The duration field is kept as a String, unparsed.
 */
data class VideoItem(
    val id: Int,
    @SerializedName("category_id") val categoryId: Int,
    val title: String,
    @SerializedName("cover_url") val coverUrl: String,
    @SerializedName("video_url") val videoUrl: String,
    val duration: String,
    val weigh: Int
)
