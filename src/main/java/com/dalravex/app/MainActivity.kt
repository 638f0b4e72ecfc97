package com.dalravex.app

import android.graphics.drawable.Drawable
import android.text.Html
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalravex.app.data.model.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * Lazy so the preferences are fetched on first use, after the activity has a context, not
     * during construction.
     */
    val prefs by lazy { getSharedPreferences("dalravex_prefs", MODE_PRIVATE) }
    val loginStateKey = "is_logged_in"

    inner class GlideImageGetter(
        private val textView: TextView
    ) : Html.ImageGetter {
        /**
         * Returns an empty holder at once and Glide fills it later, so the first layout uses the
         * holder's initial bounds.
         */
        override fun getDrawable(source: String): Drawable {
            val holder = UrlDrawable()
            Glide.with(textView)
                .load(source)
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // Fit the image to the text width, keeping its aspect ratio
                        val targetWidth = (textView.width - textView.paddingLeft - textView.paddingRight)
                            .takeIf { it > 0 }
                            ?: (resources.displayMetrics.widthPixels - dp(64))
                        // Non-positive intrinsic sizes (e.g. -1 for drawables without one) fall
                        // back to defaults.
                        val sourceWidth = resource.intrinsicWidth.takeIf { it > 0 } ?: targetWidth
                        val sourceHeight = resource.intrinsicHeight.takeIf { it > 0 } ?: dp(160)
                        // E.g. a 1200x800 image at a 600 px target gives 800 × 0.5 = 400 px, with
                        // dp(80) as the floor.
                        val targetHeight = (sourceHeight * (targetWidth.toFloat() / sourceWidth)).toInt()
                            .coerceAtLeast(dp(80))
                        resource.setBounds(0, 0, targetWidth, targetHeight)
                        // The TextView measures the span through the holder, so its bounds must
                        // match the loaded image.
                        holder.setBounds(0, 0, targetWidth, targetHeight)
                        holder.drawable = resource
                        // Re-setting the text forces the TextView to lay out the loaded image
                        textView.text = textView.text
                        textView.invalidate()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            return holder
        }
    }

    inner class RequestLoginCallback(private val loginButton: TextView) : Callback<BaseResponse<Any>> {
        override fun onResponse(
            call: Call<BaseResponse<Any>>,
            response: Response<BaseResponse<Any>>
        ) {
            // Both callbacks restore the button so a retry is always possible.
            loginButton.isEnabled = true
            loginButton.text = "登录"
            val body = response.body()
            // Success needs HTTP 2xx, a parsed body and code 1. Otherwise the server's msg is
            // shown, or the default text when the body is null.
            if (response.isSuccessful && body != null && body.isSuccess()) {
                // The flag is saved before leaving the login screen.
                prefs.edit().putBoolean(loginStateKey, true).apply()
                Toast.makeText(this@MainActivity, "登录成功", Toast.LENGTH_SHORT).show()
                enterMainApp()
                return
            }
            Toast.makeText(this@MainActivity, body?.msg ?: "账号或密码错误", Toast.LENGTH_SHORT).show()
        }

        override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
            loginButton.isEnabled = true
            loginButton.text = "登录"
            Toast.makeText(this@MainActivity, "登录失败，请检查后端服务和网络", Toast.LENGTH_SHORT).show()
        }
    }

    inner class RichWebViewClient(private val webView: WebView, private val minHeightDp: Int) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            // Measure the rendered page height and grow the WebView to fit it
            view.evaluateJavascript(
                "(function(){return Math.max(document.body.scrollHeight,document.documentElement.scrollHeight).toString();})()"
            ) { value ->
                val contentHeightPx = value
                    .trim('"')
                    .toFloatOrNull()
                    ?.takeIf { it > 0f }
                    ?.let { (it * webView.resources.displayMetrics.density).toInt() + dp(8) }
                    ?: return@evaluateJavascript
                // The JS result arrives JSON-quoted, hence the trim. CSS pixels times density
                // gives view pixels: 500 × 2.0 = 1000, plus dp(8). Unparsable or zero heights
                // return early and leave the layout unchanged.
                view.layoutParams = view.layoutParams.apply {
                    // The view never shrinks below minHeightDp.
                    height = maxOf(contentHeightPx, dp(minHeightDp))
                }
            }
        }
    }
}
