/*
 * Ad for one page key; content holds HTML for a WebView.
 */
package com.dalravex.app.data.model

import com.google.gson.annotations.SerializedName

data class AdItem(
    val id: Int,
    @SerializedName("page_key")
    val pageKey: String,
    val content: String,
    val weigh: Int
)
