/*
 * Drives MainActivity under Robolectric against the local stub server from apistub.start, covering
 * login, the saved-login start, the music, video and script lists, the ad WebView and error
 * toasts. The helpers find views by walking the decor view tree. waitFor idles the main looper
 * repeatedly because answers arrive asynchronously and are posted back to it. A login flag,
 * written into the activity's prefs before the real activity is set up, decides whether a test
 * starts on the login screen or the main screen. Taps on items are checked through the ACTION_VIEW
 * intent they start.
 */
package com.dalravex.app

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dalravex.app.data.api.RetrofitClient
import com.dalravex.app.data.model.BaseResponse
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import retrofit2.Response
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        // One stand-in serves every test: RetrofitClient.api is built once per JVM.
        if (System.getProperty("api.base.url") == null) {
            // Port 0 makes the stub bind a free port, and tapOpens strips this same base URL from
            // opened links.
            System.setProperty("api.base.url", apistub.start(0, File("stubs/api-data.json")))
        }
    }

    private fun start(loggedIn: Boolean = true): MainActivity {
        // A throwaway activity that is never set up writes the flag so the second activity reads
        // it during setup. commit() writes synchronously, so the flag is there first.
        if (loggedIn) Robolectric.buildActivity(MainActivity::class.java).get()
            .run { prefs.edit().putBoolean(loginStateKey, true).commit() }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Depth-first with the parent before its children, so the list holds the root and every nested
     * view in layout order.
     */
    private fun walk(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { (0 until it.childCount).flatMap { i -> walk(it.getChildAt(i)) } } ?: listOf())

    private inline fun <reified T : View> MainActivity.views() = walk(window.decorView).filterIsInstance<T>()

    /** Runs the main looper until [find] finds what the stand-in's answers show. */
    private fun <T> waitFor(find: () -> T?): T {
        // At most 100 rounds with 50 ms sleeps, roughly five seconds, before the timeout.
        for (i in 1..100) {
            // Running queued main-thread work first lets callbacks posted from other threads
            // update the views before find looks.
            shadowOf(Looper.getMainLooper()).idle()
            find()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * Matches the whole text exactly, so a row's text must be given in full, including its spaces
     * and newlines.
     */
    private fun MainActivity.await(text: String) = waitFor { views<TextView>().firstOrNull { it.text.toString() == text } }

    private fun MainActivity.tapOpens(text: String): String {
        await(text).performClick()
        // Robolectric records started activities instead of launching them. If a tap starts none,
        // this is null and the next line throws.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!.removePrefix(System.getProperty("api.base.url"))
    }

    private fun login(password: String) = start(loggedIn = false).apply {
        // Fills EditTexts in view-tree order, the first with the user name and the second with the
        // password. zip stops at the shorter list.
        views<EditText>().zip(listOf("demo", password)) { field, text -> field.setText(text) }
        // single() also asserts that the login screen has exactly one Button.
        views<Button>().single().performClick()
    }

    @Test
    fun goodLoginSavesTheFlagAndEntersTheMainScreen() {
        val activity = login("demo123")
        activity.await("音乐")
        assertEquals("登录成功", getTextOfLatestToast())
        assertTrue(activity.prefs.getBoolean(activity.loginStateKey, false))
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndRestoresTheButton() {
        val activity = login("wrong")
        assertTrue(activity.await("登录").isEnabled)
        assertEquals("账号或密码错误", getTextOfLatestToast())
        assertFalse(activity.prefs.getBoolean(activity.loginStateKey, false))
    }

    @Test
    fun savedLoginStartsOnTheMainScreen() {
        val activity = start()
        // No EditText means the login form was skipped.
        assertTrue(activity.views<EditText>().isEmpty())
        activity.await("剧本")
    }

    @Test
    fun musicShowsItsAdAndTheFirstCategorysItemsAndOpensTheTappedOne() {
        val activity = start()
        activity.await("古典")
        assertEquals("files/a.mp3", activity.tapOpens("晴天  04:29"))
        // The ad may appear after the list, so it is waited for too. Two WebViews count as not
        // found yet.
        val ad = shadowOf(waitFor { activity.views<WebView>().singleOrNull() })
        assertEquals("<h3>会员八折</h3>", ad.lastLoadDataWithBaseURL.data)
        assertTrue(ad.webViewClient is MainActivity.RichWebViewClient)
    }

    @Test
    fun videoListLoadsAndATapOpensTheVideo() {
        val activity = start()
        activity.await("视频").performClick()
        assertEquals("files/a.mp4", activity.tapOpens("海洋  48:00"))
    }

    @Test
    fun scriptsHaveNoAdAndATapShowsTheContentWhoseImageArrives() {
        val activity = start()
        activity.await("剧本").performClick()
        val row = activity.await("雨夜\n一封信")
        assertTrue(activity.views<WebView>().isEmpty())
        row.performClick()
        // The tapped TextView's own text is replaced by the content.
        assertTrue(row.text.startsWith("第一幕"))
        // The content carries exactly one ImageSpan whose UrlDrawable holder gets its inner
        // drawable only when the image download finishes.
        val holder = (row.text as Spanned).getSpans(0, row.text.length, ImageSpan::class.java).single().drawable as UrlDrawable
        waitFor { holder.drawable }
        assertTrue(holder.bounds.width() > 0 && holder.bounds.height() > 0)
    }

    @Test
    fun failedLoadShowsTheServerMessageOrADefault() {
        // The lambda fails the test if it is ever invoked, since both answers below are failures.
        val callback = start().LoadCallback<Any> { fail() }
        // This call is never executed; it only gives the callback a real Call object.
        val call = RetrofitClient.api.appLogin("", "")
        // Code 0 with a message makes the callback toast that message.
        callback.onResponse(call, Response.success(BaseResponse(0, "无权限", null, null)))
        assertEquals("无权限", getTextOfLatestToast())
        // A transport failure carries no server message, so the default text is toasted instead.
        callback.onFailure(call, Exception())
        assertEquals("加载失败", getTextOfLatestToast())
    }
}
