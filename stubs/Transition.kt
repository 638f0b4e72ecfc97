// Stand-in for Glide's Transition (see Glide.kt).
package com.bumptech.glide.request.transition

interface Transition<R>
