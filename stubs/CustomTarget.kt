// Stand-in for Glide's CustomTarget (see Glide.kt).
package com.bumptech.glide.request.target

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.transition.Transition

/**
 * Unlike Glide's CustomTarget, this one implements no Target interface and takes no size
 * arguments.
 */
abstract class CustomTarget<T> {
    abstract fun onResourceReady(resource: T, transition: Transition<in T>?)

    abstract fun onLoadCleared(placeholder: Drawable?)
}
