package com.midazo.hoki55

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

//The start: does the host's part. Runs the stand-in servers, starts LoginActivity from the launcher intent under
//Robolectric and prints what its screen shows; with -Dlogin=user:password it logs in and prints what opens.
//mvn test -Dtest=Start [-Dlogin=alice:alice55]
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val server = AppServer()
        val activity = launch()
        val ip = activity.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE)
        await { ip.contains("publicip") }
        println("app info: version ${activity.apiVersion}, domain ${activity.httpUri}; public IP ${ip.getString("publicip", "")}")
        show(activity.window.decorView)
        System.getProperty("login")?.split(":", limit = 2)?.let { (user, password) ->
            tapLogin(activity, user, password)
            await { shadowOf(activity).peekNextStartedActivity() != null || activity.countClick == 0 }
            val next = shadowOf(activity).nextStartedActivity
            if (next == null) println("no screen opened") else {
                println("opened ${next.component?.className}")
                next.extras!!.keySet().forEach { println("  $it: ${next.getStringExtra(it)}") }
            }
        }
        server.stop()
    }

    private fun show(view: View) {
        if (view is TextView && view.id != View.NO_ID) {
            println("${view.resources.getResourceEntryName(view.id)}: ${view.text.ifEmpty { "(${view.hint ?: ""})" }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}

//starts LoginActivity from the manifest's launcher intent and waits for the app info
fun launch(extras: Intent.() -> Unit = {}): LoginActivity {
    val context: Context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(extras)
    check(intent.component!!.className == LoginActivity::class.java.name)
    val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    await { activity.httpUri.isNotEmpty() }
    return activity
}

//types the login and taps Login
fun tapLogin(activity: Activity, username: String, password: String) {
    activity.findViewById<EditText>(R.id.txtusername).setText(username)
    activity.findViewById<EditText>(R.id.txtpwd).setText(password)
    activity.findViewById<View>(R.id.btnLoginProgress).performClick()
}

//runs the main looper, where Volley hands its answers, until done
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
