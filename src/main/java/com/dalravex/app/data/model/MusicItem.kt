/*
 * One music track; SerializedName maps the snake_case JSON keys, and a tapped row opens fileUrl.
 */
package com.dalravex.app.data.model

import com.google.gson.annotations.SerializedName

data class MusicItem(
    val id: Int,
    @SerializedName("category_id")
    val categoryId: Int,
    val title: String,
    @SerializedName("file_url")
    val fileUrl: String,
    @SerializedName("cover_url")
    val coverUrl: String,
    val duration: String,
    val weigh: Int
)
