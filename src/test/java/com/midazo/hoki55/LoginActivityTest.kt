/*
 * Drives LoginActivity under Robolectric against a new AppServer for each test, using launch,
 * tapLogin and await from Start.kt, since server answers reach the activity on the main looper
 * only while await runs it. State is seeded in the app's own preferences before launch and read
 * back afterwards. The checks cover opening, the encrypted login token, localized refusals,
 * install, register, language flags and the hello extra.
 */
package com.midazo.hoki55

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.midazo.hoki55.adapter.MyPreference
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AppServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * LoginActivity's own preferences file: username and password are seeded here before launch,
     * and publicip is read back.
     */
    private val saved = context.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE)
    /**
     * Rebuilt for each test, so edits to its apps or failed-login counts stay within one test.
     */
    private lateinit var server: AppServer

    @Before
    fun startServer() {
        server = AppServer()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun strings(lang: String): Resources =
        context.createConfigurationContext(Configuration().apply { setLocale(Locale(lang)) }).resources

    //types, taps Login and waits for the dialog that answers
    private fun login(activity: Activity, username: String, password: String): View {
        // Taken before tapping, so the identity check ends the wait only on a new dialog, not on
        // one left by an earlier login in the same test.
        val before = ShadowDialog.getLatestDialog()
        tapLogin(activity, username, password)
        await { ShadowDialog.getLatestDialog() !== before }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun opensWithSavedLoginLanguageAndAppInfo() {
        // commit writes synchronously, so the values are stored before launch reads them.
        saved.edit().putString("username", "alice").putString("password", "alice55").commit()
        MyPreference(context).language = "kr"
        val activity = launch()
        assertEquals("alice", text(activity, R.id.txtusername))
        assertEquals("alice55", text(activity, R.id.txtpwd))
        // Korean text shows that the language saved as kr was applied at start.
        assertEquals("회원가입", text(activity, R.id.btnRegister))
        assertEquals("v1.0.0", text(activity, R.id.tvVersion))
        assertEquals("1.0.0", activity.apiVersion)
        assertEquals("https://appserver.example/hoki55.apk", activity.androidlink)
        // The public IP comes from a separate request and may be saved after launch returns, hence
        // its own wait; AppServer answers with the loopback address.
        await { saved.getString("publicip", "") == "127.0.0.1" }
    }

    @Test
    fun loginOpensMainActivityWithDecryptableToken() {
        val activity = launch()
        tapLogin(activity, "alice", "alice55")
        var started: Intent? = null
        // nextStartedActivity removes what it returns, so the intent is kept the first time it is
        // non-null.
        await { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        val intent = started!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("1001", intent.getStringExtra("userid"))
        assertEquals("https://appserver.example/", intent.getStringExtra("httpUri"))
        assertEquals("home##games##promotion", intent.getStringExtra("newtab"))
        assertEquals("alice", saved.getString("username", ""))
        // A successful login keeps the username but drops the saved password.
        assertFalse(saved.contains("password"))

        // A PKCS#8 key read from private_key.txt; it must pair with GlobalVariable.pubKey, or
        // doFinal fails.
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(
            Base64.getDecoder().decode(javaClass.getResource("/private_key.txt")!!.readText().trim())))
        // The token carries ., _ and - in place of +, / and =; these replacements restore standard
        // Base64.
        val token = intent.getStringExtra("keys")!!.replace(".", "+").replace("_", "/").replace("-", "=")
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
        val plain = String(cipher.doFinal(Base64.getMimeDecoder().decode(token)))
        assertEquals("55**alice**alice55**${activity.pubIP}**android**${intent.getStringExtra("sessid")}**1001", plain)
    }

    @Test
    fun refusedLoginsShowTheirMessageInTheChosenLanguage() {
        MyPreference(context).language = "th"
        val activity = launch()
        val th = strings("th")
        fun check(dialog: View, title: Int, message: Int) {
            assertEquals(th.getString(title), dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
            assertEquals(th.getString(message), dialog.findViewById<TextView>(R.id.tvContent).text.toString())
        }
        check(login(activity, "", ""), R.string.Data_empty, R.string.Please_input_your_data)
        // AppServer codes map to messages: -2 for a wrong password, -1 for a suspended user (bob),
        // -3 when only the password is empty.
        check(login(activity, "alice", "wrong"), R.string.Incorrect, R.string.Username_and_password_not_match)
        check(login(activity, "bob", "bob55"), R.string.Incorrect, R.string.User_suspended)
        check(login(activity, "alice", ""), R.string.Incorrect, R.string.Empty_some_data_requirement)
        // Each failed carol login adds one to her count, so the fourth is refused with -4 before
        // any password check.
        repeat(3) { login(activity, "carol", "x") }
        check(login(activity, "carol", "x"), R.string.Please_waiting, R.string.Loginmany)

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val dialog = login(activity, "alice", "alice55")
        check(dialog, R.string.No_internet_connection, R.string.Please_turn_on_your_internet)
        assertEquals(th.getString(R.string.Cancel), dialog.findViewById<Button>(R.id.btnCancel).text.toString())
        dialog.findViewById<Button>(R.id.btnCancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun newerVersionOnServerAsksToInstall() {
        server.apps["55"]!!["android_version"] = "1.0.1"
        val activity = launch()
        val dialog = login(activity, "alice", "alice55")
        dialog.findViewById<Button>(R.id.btnInstall).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://appserver.example/hoki55.apk", intent.dataString)

        //app info never loaded: no link, and Install must not crash where nothing opens it
        server.apps.remove("55")
        // checkActivities(true) makes Robolectric throw when a started intent has no matching
        // activity, so the click below fails if Install starts one.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // Built directly, because launch would time out waiting for httpUri now that app_info
        // answers code 0.
        val unloaded = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login(unloaded, "alice", "alice55").findViewById<Button>(R.id.btnInstall).performClick()
    }

    @Test
    fun registerOpensRegisterActivity() {
        val activity = launch()
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, intent.component!!.className)
        assertEquals(activity.pubIP, intent.getStringExtra("pubIP"))
        assertEquals("https://appserver.example/", intent.getStringExtra("httpUri"))
        assertEquals("home##games##promotion", intent.getStringExtra("newtab"))
    }

    @Test
    fun flagChangesLanguageNowAndOnNextStart() {
        val activity = launch()
        activity.findViewById<ImageView>(R.id.ivFlagKr).performClick()
        assertEquals(listOf("회원가입", "로그인", "아이디", "비밀번호"), listOf(text(activity, R.id.btnRegister),
            text(activity, R.id.tvProgressbar), activity.findViewById<EditText>(R.id.txtusername).hint.toString(),
            activity.findViewById<EditText>(R.id.txtpwd).hint.toString()))
        activity.findViewById<ImageView>(R.id.ivFlagTh).performClick()
        assertEquals("สมัครสมาชิก", text(activity, R.id.btnRegister))
        val flags = listOf(R.id.ivFlagEn, R.id.ivFlagCn, R.id.ivFlagKr, R.id.ivFlagTh, R.id.ivFlagVn, R.id.ivFlagId, R.id.ivFlagMa, R.id.ivFlagKh)
        // Only the chosen Thai flag, the fourth, is dimmed; the Korean flag picked earlier is back
        // to 1.
        assertEquals(listOf(1f, 1f, 1f, 0.5f, 1f, 1f, 1f, 1f), flags.map { activity.findViewById<ImageView>(it).alpha })
        assertEquals("เข้าสู่ระบบ", text(launch(), R.id.tvProgressbar))
    }

    @Test
    fun helloExtraForgetsSavedLogin() {
        saved.edit().putString("username", "alice").putString("password", "alice55").commit()
        // A hello extra, here 99, empties the field and overwrites both saved values with empty
        // strings rather than removing them.
        assertEquals("", text(launch { putExtra("hello", "99") }, R.id.txtusername))
        assertEquals("", saved.getString("username", null))
        assertEquals("", saved.getString("password", null))
    }
}
