/*
 * One page of a list reply with its paging totals.
 */
package com.dalravex.app.data.model

data class PageData<T>(
    val total: Int,
    val page: Int,
    val limit: Int,
    val list: List<T>
)
