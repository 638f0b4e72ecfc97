/*
 * Envelope of every API reply; only code 1 means success.
 */
package com.dalravex.app.data.model

data class BaseResponse<T>(
    val code: Int,
    val msg: String?,
    val time: String?,
    val data: T?
) {
    fun isSuccess(): Boolean = code == 1
}
