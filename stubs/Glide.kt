// Stand-in for Glide (its AARs can't be had here): the calls MainActivity makes, done for real.
package com.bumptech.glide

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import com.bumptech.glide.request.target.CustomTarget
import java.net.URL
import kotlin.concurrent.thread

class Glide private constructor(private val view: View) {
    private var url = ""

    fun load(url: String) = apply { this.url = url }

    fun into(target: CustomTarget<Drawable>) {
        val mainThread = Handler(Looper.getMainLooper())
        thread {
            // A failed download or decode is silently dropped, whereas real Glide calls the
            // target's onLoadFailed.
            val bitmap = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
                ?: return@thread
            mainThread.post { target.onResourceReady(BitmapDrawable(view.resources, bitmap), null) }
        }
    }

    companion object {
        fun with(view: View) = Glide(view)
    }
}
