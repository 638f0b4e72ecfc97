/*
 * Shows a login form until a stored flag marks the user as logged in, then a three-tab screen of
 * music, videos and scripts. Each tab shows an HTML ad in a self-sizing WebView, category buttons
 * and the chosen category's items, loaded by Retrofit calls whose callbacks fill containers built
 * just before each request. Music and video rows hand their URL to another app; script rows expand
 * in place into rich text whose images Glide loads into placeholder drawables.
 */
package com.dalravex.app

import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalravex.app.data.api.RetrofitClient
import com.dalravex.app.data.model.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * Lazy because an activity cannot read preferences while it is still being constructed.
     */
    val prefs by lazy { getSharedPreferences("dalravex_prefs", MODE_PRIVATE) }
    val loginStateKey = "is_logged_in"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pads the activity's content container rather than any one layout, so the login form and
        // the main screen that later replace its children both keep a 16 dp inset.
        findViewById<View>(android.R.id.content)!!.setPadding(dp(16), dp(16), dp(16), dp(16))
        // A saved flag skips the form; the return keeps the login views below from replacing the
        // main screen.
        if (prefs.getBoolean(loginStateKey, false)) {
            enterMainApp()
            return
        }
        val username = EditText(this).apply { hint = "账号" }
        val password = EditText(this).apply {
            hint = "密码"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val loginButton = Button(this).apply { text = "登录" }
        loginButton.setOnClickListener {
            loginButton.isEnabled = false
            loginButton.text = "登录中..."
            RetrofitClient.api.appLogin(username.text.toString(), password.text.toString())
                .enqueue(RequestLoginCallback(loginButton))
        }
        setContentView(column(username, password, loginButton))
    }

    /**
     * Converts dp to pixels by the screen density, truncating; at density 2.75, dp(16) is 44.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    /**
     * Replaces the whole content view, so it serves both the stored-login path and a fresh login;
     * each tab label is paired with the page key that picks endpoints and names the ad page, and
     * music opens first.
     */
    fun enterMainApp() {
        val section = column()
        val tabs = LinearLayout(this)
        listOf("音乐" to "music", "视频" to "video", "剧本" to "script").forEach { (name, page) ->
            tabs.addView(Button(this).apply {
                text = name
                setOnClickListener { showSection(section, page) }
            })
        }
        setContentView(column(tabs, ScrollView(this).apply { addView(section) }))
        showSection(section, "music")
    }

    // Each load fills views made for it: a late answer for a section left since shows nothing.
    private fun showSection(section: LinearLayout, page: String) {
        val adBox = column()
        val categoryRow = LinearLayout(this)
        val itemsBox = column()
        section.removeAllViews()
        section.addView(adBox)
        section.addView(HorizontalScrollView(this).apply { addView(categoryRow) })
        section.addView(itemsBox)
        val api = RetrofitClient.api
        api.ad(page).enqueue(LoadCallback { ad ->
            if (ad == null) return@LoadCallback
            val webView = WebView(this)
            webView.webViewClient = RichWebViewClient(webView, 60)
            webView.loadDataWithBaseURL(null, ad.content, "text/html", "utf-8", null)
            adBox.addView(webView)
        })
        // Any page key other than music or video falls through to the script endpoints.
        when (page) {
            "music" -> api.musicCategories()
            "video" -> api.videoCategories()
            else -> api.scriptCategories()
        }.enqueue(LoadCallback { list ->
            list.orEmpty().forEach { category ->
                categoryRow.addView(Button(this).apply {
                    text = category.name
                    // showItems clears itemsBox and gives each call its own column, so a reply for
                    // an earlier tap lands in a detached view.
                    setOnClickListener { showItems(itemsBox, page, category.id) }
                })
            }
            // The first category loads automatically so a tab does not open blank; a null or empty
            // list leaves itemsBox untouched.
            list?.firstOrNull()?.let { showItems(itemsBox, page, it.id) }
        })
    }

    private fun showItems(itemsBox: LinearLayout, page: String, categoryId: Int) {
        val items = column()
        itemsBox.removeAllViews()
        itemsBox.addView(items)
        // Adds one tappable text row; the click handler gets the row itself so script rows can
        // rewrite their own text.
        fun row(text: String, onClick: (TextView) -> Unit) = items.addView(TextView(this).apply {
            this.text = text
            setPadding(0, dp(8), 0, dp(8))
            setOnClickListener { onClick(this) }
        })
        fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        val api = RetrofitClient.api
        when (page) {
            "music" -> api.musicList(categoryId).enqueue(LoadCallback { data ->
                data?.list.orEmpty().forEach { row("${it.title}  ${it.duration}") { _ -> open(it.fileUrl) } }
            })
            "video" -> api.videoList(categoryId).enqueue(LoadCallback { data ->
                data?.list.orEmpty().forEach { row("${it.title}  ${it.duration}") { _ -> open(it.videoUrl) } }
            })
            else -> api.scriptList(categoryId).enqueue(LoadCallback { data ->
                data?.list.orEmpty().forEach { script ->
                    row("${script.title}\n${script.preview}") {
                        // Tapping swaps title and preview for the full HTML, its images fetched
                        // into this row by GlideImageGetter; each further tap parses it again.
                        it.text = Html.fromHtml(script.content, Html.FROM_HTML_MODE_LEGACY, GlideImageGetter(it), null)
                    }
                }
            })
        }
    }

    /**
     * Html.ImageGetter must return a drawable at once, so getDrawable hands back an empty
     * UrlDrawable, whose empty bounds take no space in the text, and fills it when Glide finishes.
     */
    inner class GlideImageGetter(
        private val textView: TextView
    ) : Html.ImageGetter {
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
                        // Unknown intrinsic sizes (reported as -1 or 0) fall back to the target
                        // width and 160 dp.
                        val sourceWidth = resource.intrinsicWidth.takeIf { it > 0 } ?: targetWidth
                        val sourceHeight = resource.intrinsicHeight.takeIf { it > 0 } ?: dp(160)
                        // Scales height by the width ratio: a 500×300 image into 1000 px gives 300
                        // × 2 = 600 px, never under 80 dp.
                        val targetHeight = (sourceHeight * (targetWidth.toFloat() / sourceWidth)).toInt()
                            .coerceAtLeast(dp(80))
                        resource.setBounds(0, 0, targetWidth, targetHeight)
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
            loginButton.isEnabled = true
            loginButton.text = "登录"
            val body = response.body()
            // Success needs a 2xx status, a parsed body and code 1; the flag is saved first so the
            // next launch skips the form.
            if (response.isSuccessful && body != null && body.isSuccess()) {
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

    /**
     * Retrofit on Android delivers these callbacks on the main thread, so onData may touch views.
     * onData runs only on success, possibly with null data; otherwise a toast appears and its
     * container stays empty.
     */
    inner class LoadCallback<T>(private val onData: (T?) -> Unit) : Callback<BaseResponse<T>> {
        override fun onResponse(call: Call<BaseResponse<T>>, response: Response<BaseResponse<T>>) {
            val body = response.body()
            if (response.isSuccessful && body != null && body.isSuccess()) {
                onData(body.data)
                return
            }
            Toast.makeText(this@MainActivity, body?.msg ?: "加载失败", Toast.LENGTH_SHORT).show()
        }

        override fun onFailure(call: Call<BaseResponse<T>>, t: Throwable) {
            Toast.makeText(this@MainActivity, "加载失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sizes the WebView to its content once each page load finishes; minHeightDp sets the smallest
     * height.
     */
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
                // Assigning through the setter, rather than only mutating the params, requests a
                // new layout.
                view.layoutParams = view.layoutParams.apply {
                    height = maxOf(contentHeightPx, dp(minHeightDp))
                }
            }
        }
    }
}

/** The holder GlideImageGetter returns; it draws [drawable] once Glide has loaded it. */
@Suppress("DEPRECATION")
class UrlDrawable : BitmapDrawable() {
    var drawable: Drawable? = null

    override fun draw(canvas: Canvas) {
        drawable?.draw(canvas)
    }
}
