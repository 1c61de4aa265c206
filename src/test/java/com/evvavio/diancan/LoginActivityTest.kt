/*
 * Runs LoginActivity and DeskActivity under Robolectric against the local Backend, which is
 * started once when the class loads. signIn starts an activity and waits for the form, fills in
 * the fields and clicks login. deskRequest then waits until a startActivityForResult is recorded,
 * and loggedInfo reads the cached session JSON from the "main" preferences. Network replies arrive
 * on other threads, so every assertion that depends on them goes through waitUntil. Counting
 * Volley dispatcher threads checks that no additional request queue is created across activity
 * starts.
 */
package com.evvavio.diancan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import backend.Backend
import com.android.volley.NetworkDispatcher
import com.evvavio.diancan.ui.login.LoginActivity
import com.evvavio.diancan.ui.main.DeskActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    companion object {
        init {
            // Started once per class load and never stopped, so its sessions and bindings persist
            // from one test to the next.
            Backend.start()
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Polls up to 400 times, 25 ms apart, for about 10 seconds in all; each round first drains
        // the main looper so that posted callbacks and coroutine resumptions run.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /**
     * Tests compare this count before and after an action to show that no further request queue
     * started its network threads.
     */
    private fun dispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    private fun start(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun formShown(activity: Activity) = activity.findViewById<View>(R.id.login_form).visibility == View.VISIBLE

    private fun signIn(shopId: String, name: String, password: String): LoginActivity {
        val activity = start()
        // The form appears only after the token check decides not to skip to desks; the click only
        // starts the login asynchronously, so callers must wait for its effect.
        waitUntil { formShown(activity) }
        activity.findViewById<EditText>(R.id.shop_id).setText(shopId)
        activity.findViewById<EditText>(R.id.username).setText(name)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<View>(R.id.login).performClick()
        return activity
    }

    private fun deskRequest(activity: Activity): Intent {
        // peek does not consume the entry, but the getter removes it, so a second call waits for a
        // new start.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun loggedInfo() = JSONObject(RuntimeEnvironment.getApplication()
            .getSharedPreferences("main", Context.MODE_PRIVATE).getString("loggedInfo", null)!!)

    private fun openDesks(intent: Intent): DeskActivity {
        // Checks that the intent targets DeskActivity, then builds that activity from the same
        // intent.
        assertEquals(DeskActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(DeskActivity::class.java, intent).setup().get()
    }

    @Test
    fun signInCachesSessionAndOpensDesks() {
        val activity = signIn("1", "zhang", "zhang123")
        openDesks(deskRequest(activity))
        val info = loggedInfo()
        assertTrue(Backend.sessions.containsKey(info.getString("token")))
        assertEquals("1", info.getJSONObject("shop").getString("id"))
        // zhang belongs to shop 1 only, so the cached user lists one shop.
        assertEquals(1, info.getJSONObject("user").getJSONArray("shopList").length())
    }

    @Test
    fun wrongPasswordShowsServerMessageAndKeepsForm() {
        val activity = signIn("1", "zhang", "wrong")
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("用户名、密码或店铺错误", ShadowToast.getTextOfLatestToast())
        // A cached entry must exist here, since loggedInfo would throw otherwise, yet it carries
        // no token.
        assertFalse(loggedInfo().has("token"))
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertTrue(formShown(activity))
    }

    @Test
    fun liveTokenResumesAndForgottenOneShowsForm() {
        deskRequest(signIn("1", "zhang", "zhang123"))
        val threads = dispatchers()
        // The second start finds a live token and goes straight to desks; removing that token on
        // the server makes the third start's check fail, so its form shows.
        deskRequest(start())
        Backend.sessions.remove(loggedInfo().getString("token"))
        val activity = start()
        waitUntil { formShown(activity) }
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertEquals(threads, dispatchers())
    }

    @Test
    fun signOutDropsTokenAndNextStartShowsForm() {
        val activity = signIn("2", "li", "li123")
        deskRequest(activity)
        val token = loggedInfo().getString("token")
        activity.findViewById<View>(R.id.logout).performClick()
        // Logout reaches the server asynchronously, so the test waits for the session to disappear
        // rather than asserting at once.
        waitUntil { !Backend.sessions.containsKey(token) }
        val info = loggedInfo()
        assertFalse(info.has("token"))
        // The shop and user survive logout; only the token is dropped.
        assertEquals("2", info.getJSONObject("shop").getString("id"))
        assertTrue(info.has("user"))
        val next = start()
        waitUntil { formShown(next) }
        assertNull(shadowOf(next).peekNextStartedActivityForResult())
    }

    @Test
    fun desksOfSignedInShopAreListed() {
        val desks = openDesks(deskRequest(signIn("2", "li", "li123")))
        val list = desks.findViewById<ListView>(R.id.desk_list)
        waitUntil { list.adapter.count > 0 }
        // li in shop 2 sees that shop's desks in backend order, listed by name.
        assertEquals(listOf("B1", "B2", "B3"), (0 until list.count).map { list.getItemAtPosition(it) })
    }

    @Test
    fun tappedDeskIsBoundAndShown() {
        // li signs into shop 1, whose desks are 101 A1 and 102 A2.
        val login = signIn("1", "li", "li123")
        val intent = deskRequest(login)
        val threads = dispatchers()
        val desks = openDesks(intent)
        val list = desks.findViewById<ListView>(R.id.desk_list)
        waitUntil { list.adapter.count > 0 }
        // Position 1 is the second desk, A2, so the bound id is 102.
        list.performItemClick(null, 1, 1)
        waitUntil { desks.isFinishing }
        val desksShadow = shadowOf(desks)
        assertEquals(Activity.RESULT_OK, desksShadow.resultCode)
        assertEquals(102, desksShadow.resultIntent.getIntExtra("deskId", 0))
        assertEquals(102, Backend.bindings[loggedInfo().getString("token")])
        assertEquals(threads, dispatchers())
        // The two activities were built separately, so the desk result is handed back to the login
        // activity by hand.
        shadowOf(login).receiveResult(Intent(login, DeskActivity::class.java), desksShadow.resultCode, desksShadow.resultIntent)
        assertEquals("已绑定桌台 102", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedListShowsToastAndClosesWithoutResult() {
        val intent = deskRequest(signIn("1", "zhang", "zhang123"))
        // Forgetting the token before the desks open makes the list request fail with the
        // backend's not-logged-in reply.
        Backend.sessions.remove(loggedInfo().getString("token"))
        val desks = openDesks(intent)
        waitUntil { desks.isFinishing }
        assertEquals("获取桌台信息失败", ShadowToast.getTextOfLatestToast())
        // The activity finishes without setting a result, so the default RESULT_CANCELED remains.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(desks).resultCode)
    }
}
