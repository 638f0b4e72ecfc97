/*
 * Declares the backend endpoints as Retrofit calls; nothing runs until a caller enqueues or
 * executes the returned Call, and every reply is wrapped in BaseResponse. The three content kinds
 * follow one pattern, a category list and then the items of one category, and all category
 * endpoints decode into MusicCategory.
 */
package com.dalravex.app.data.api

import com.dalravex.app.data.model.AdItem
import com.dalravex.app.data.model.BaseResponse
import com.dalravex.app.data.model.MusicCategory
import com.dalravex.app.data.model.MusicItem
import com.dalravex.app.data.model.PageData
import com.dalravex.app.data.model.ScriptItem
import com.dalravex.app.data.model.VideoItem
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    /**
     * Sends the credentials as form fields in a POST body; the reply data is left untyped.
     */
    @FormUrlEncoded
    @POST("api/app/login")
    fun appLogin(
        @Field("username") username: String,
        @Field("password") password: String
    ): Call<BaseResponse<Any>>

    @GET("api/ad")
    fun ad(@Query("page") page: String): Call<BaseResponse<AdItem?>>

    @GET("api/music/category")
    fun musicCategories(): Call<BaseResponse<List<MusicCategory>>>

    /**
     * Defaults ask for page 1 with up to 100 items, which is all callers get when passing only
     * categoryId.
     */
    @GET("api/music/list")
    fun musicList(
        @Query("category_id") categoryId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100
    ): Call<BaseResponse<PageData<MusicItem>>>

    @GET("api/video/category")
    fun videoCategories(): Call<BaseResponse<List<MusicCategory>>>

    @GET("api/video/list")
    fun videoList(
        @Query("category_id") categoryId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100
    ): Call<BaseResponse<PageData<VideoItem>>>

    @GET("api/script/category")
    fun scriptCategories(): Call<BaseResponse<List<MusicCategory>>>

    @GET("api/script/list")
    fun scriptList(
        @Query("category_id") categoryId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100
    ): Call<BaseResponse<PageData<ScriptItem>>>
}
