/*
 * Category shape shared by music, video and script category lists.
 */
package com.dalravex.app.data.model

data class MusicCategory(
    val id: Int,
    val name: String,
    val weigh: Int
)
