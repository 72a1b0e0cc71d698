/*
 * Runs a login screen that restores the saved username, switches the UI language through flag
 * icons, checks the app version against a server before going to registration or login, and then
 * submits the credentials. onCreate wires the listeners and, when a connection exists, starts
 * loadAppInfo and getPublicIP. Those calls fill the shared fields (apiVersion, androidlink,
 * newtab, httpUri and the stored IP) asynchronously. iCount marks that the app-info fetch is still
 * owed, so the next button tap retries it instead of going on. countClick gates repeated login
 * taps until a dialog or response resets it. A successful login joins the session data with "**",
 * RSA-encrypts it, makes the Base64 text URL-friendly and hands it to MainActivity together with
 * httpUri and newtab.
 */
package com.midazo.hoki55

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.hoki55.adapter.MyPreference
import com.midazo.hoki55.adapter.WrapperLanguage
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {


    /**
     * Assigned in attachBaseContext, which the framework calls before onCreate, so onCreate and
     * changeLanguageRealtime can read it.
     */
    lateinit var myPreference: MyPreference
    /**
     * Login taps since the last reset; only the tap that makes it 1 does any work. It goes back to
     * 0 in alertDialog, in both loginRequest listeners, in the version and offline branches, or 2
     * s after an extra tap.
     */
    var countClick = 0
    val CRYPTO_METHOD = "RSA"
    val CRYPTO_BITS = 2048
    /**
     * PKCS#1 v1.5 padding caps the plaintext at the key length in bytes minus 11, so a 2048-bit
     * key accepts at most 256 - 11 = 245 bytes.
     */
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"
    /**
     * Read once, near the end of onCreate, from the "publicip" preference, so an address saved by
     * getPublicIP reaches this field only on a later onCreate.
     */
    var pubIP = ""
    /**
     * httpUri, newtab, apiVersion and androidlink stay empty until a loadAppInfo response with
     * code "1" arrives.
     */
    var httpUri=""
    var newtab=""
    var apiVersion=""
    var androidlink=""
    /**
     * 1 means app info still has to be fetched, either because the activity started offline or
     * because loadAppInfo failed; 0 means no retry is pending.
     */
    var iCount=0
    var appVersion=""

    /**
     * Hides the keyboard for the focused view, then sets the soft input mode so the keyboard stays
     * hidden when the window regains focus.
     */
    fun AppCompatActivity.hideKeyboard() {
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = currentFocus
        // With no focused view there is no window token to use, so only the soft input mode is
        // applied.
        if (view != null) {
            val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideStatusBar()
        setFullScreen()
        setContentView(R.layout.activity_login)

        //check network connection
        var cd = ConnectionDetector()

        //clear saved login data
        if (intent.getStringExtra("hello") == "99") {
            // An intent extra "hello" equal to "99" blanks the stored username and password before
            // they are read below, so both fields start empty.
            clearPreferences()
        }

        //read saved preferences

        val pref: SharedPreferences = getPreferences(Context.MODE_PRIVATE)
        // getPreferences returns a file private to this activity, shared with savePreferences,
        // clearPreferences and getPublicIP; a missing key yields "".
        var name = pref.getString("username", "")
        // savePreferences removes the password key after each successful login.
        var pwd = pref.getString("password", "")

        //setUI from savePrefrences
        findViewById<EditText>(R.id.txtusername).setText(name.toString())
        findViewById<EditText>(R.id.txtpwd).setText(pwd.toString())


        // Tapping the background closes the keyboard and reapplies immersive mode, which the
        // keyboard and dialogs can undo.
        findViewById<LinearLayout>(R.id.linear_login).setOnClickListener {
            hideKeyboard()
            setFullScreen()
        }

        // The intent captures pubIP, httpUri and newtab as they are at tap time.
        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            val i = Intent(this, RegisterActivity::class.java)
            i.putExtra("pubIP",pubIP)
            i.putExtra("httpUri", httpUri)
            i.putExtra("newtab", newtab)
            // Online with a pending fetch: this tap only re-requests app info, and the user must
            // tap again. Online otherwise: a version mismatch shows the install dialog, a match
            // opens registration. Offline: iCount is set so the next online tap re-fetches, and
            // registration still opens.
            if(cd.isConnected(this)) {
                if(iCount==1){
                    loadAppInfo(this)
                    iCount=0
                }else {
                    // trim ignores surrounding whitespace. While apiVersion is still empty (no
                    // code-"1" response yet), it never equals "1.0.0", so this branch shows the
                    // install dialog.
                    if (appVersion.trim() != apiVersion.trim()){
                        alertInstall(androidlink)
                    }else{
                        startActivity(i)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
            }else{
                iCount=1
                startActivity(i)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }

        }

        findViewById<View>(R.id.btnLoginProgress).setOnClickListener {
            var mpro = findViewById<ProgressBar>(R.id.proCircular)
            mpro.visibility = View.VISIBLE
            // Example: the first tap sets countClick to 1 and sends the request. A second tap
            // before any reset makes it 2, which is ignored, and 2 s later it returns to 0.
            countClick+=1
            if(countClick==1) {
                var name = findViewById<EditText>(R.id.txtusername).text.toString()
                var pwd = findViewById<EditText>(R.id.txtpwd).text.toString()
                if(cd.isConnected(this)) {
                    // Same decision table as Register, except that the offline branch calls login,
                    // which checks the connection again and shows the no-internet dialog.
                    if(iCount==1){
                        loadAppInfo(this)
                        iCount=0
                        countClick = 0
                    }else {
                        if (appVersion.trim() != apiVersion.trim()) {
                            alertInstall(androidlink)
                            countClick = 0
                        } else {
                            // countClick is not reset here; loginRequest's listeners or the dialog
                            // from showMessage reset it.
                            login(name, pwd)
                        }
                    }
                }else{
                    iCount=1
                    login(name,pwd)
                    countClick=0
                }
                setFullScreen()
            }else{
                // Releases the gate 2 s after an ignored tap, even if a request is still
                // outstanding.
                Handler().postDelayed({
                    countClick=0
                }, 2000)
            }
            // The spinner hides 2 s after every tap, whether or not the request has finished.
            Handler().postDelayed({
                var mpro = findViewById<ProgressBar>(R.id.proCircular)
                mpro.visibility = View.GONE
            }, 2000)
        }

        //localStorage
        changeLanguageRealtime(myPreference.language!!)

        //click change lang
        findViewById<ImageView>(R.id.ivFlagEn).setOnClickListener {
            // Each flag passes its code to changeLanguageRealtime, which also saves the choice.
            changeLanguageRealtime("en")
        }

        findViewById<ImageView>(R.id.ivFlagCn).setOnClickListener {
            changeLanguageRealtime("cn")
        }

        findViewById<ImageView>(R.id.ivFlagKr).setOnClickListener {
            changeLanguageRealtime("kr")
        }

        findViewById<ImageView>(R.id.ivFlagTh).setOnClickListener {
            changeLanguageRealtime("th")
        }

        findViewById<ImageView>(R.id.ivFlagVn).setOnClickListener {
            changeLanguageRealtime("vn")
        }

        findViewById<ImageView>(R.id.ivFlagId).setOnClickListener {
            changeLanguageRealtime("in")
        }

        findViewById<ImageView>(R.id.ivFlagMa).setOnClickListener {
            changeLanguageRealtime("ma")
        }

        findViewById<ImageView>(R.id.ivFlagKh).setOnClickListener {
            changeLanguageRealtime("kh")
        }

        // App info and the IP are fetched at startup only when online; otherwise iCount makes the
        // first button tap fetch instead of proceeding.
        if(cd.isConnected(this)) {
            loadAppInfo(this)
            getPublicIP()
            iCount=0
       }else{
            iCount=1
       }

        // Volley delivers responses on the main thread after onCreate returns, so this reads the
        // IP saved by an earlier launch, or the fixed fallback on first run.
        pubIP= pref.getString("publicip", "203.0.113.10").toString()

        // Compared with the server's android_version before register and login proceed.
        appVersion= "1.0.0"

        findViewById<TextView>(R.id.tvVersion).text="v"+appVersion


    }

    /**
     * Posts web_id and, on code "1", fills apiVersion, androidlink, newtab and httpUri. Each call
     * builds a new request queue.
     */
    fun loadAppInfo( context: Context){
        val url = "https://appserver.example/index.php?page=app_info"
        val que = Volley.newRequestQueue(context)
        val listener = Response.Listener<String> { response ->
            if (response != null) {
                val gson = Gson()
                // Gson is used only to read code; the fields come from org.json below.
                val myjson = gson.fromJson(response, UserEntity.DomainInfo::class.java)
                if (myjson.code =="1"){
                    val data = JSONObject(response).getJSONObject("data")
                    apiVersion = data.getString("android_version")
                    androidlink = data.getString("android_link")
                    val arrnewtab = data.getJSONArray("new_tab")
                    val tabcount = arrnewtab.length()
                    // Joins the array with "##": ["a","b","c"] gives "a##b##c". Index 0 overwrites
                    // the field, so earlier calls leave nothing behind. An empty array keeps the
                    // previous value.
                    for (i in 0 until tabcount) {
                        if (i==0){
                            newtab= arrnewtab.get(i).toString()
                        }else{
                            newtab=newtab+"##"+arrnewtab.get(i)
                        }
                    }
                    httpUri = data.getString("domain")
                }
            }
        }
        // A failure sets iCount so the next register or login tap retries this fetch.
        val errorListener = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
            iCount=1
        }
        val postRequest1: StringRequest = object : StringRequest(Method.POST, url,
            listener, errorListener) {
            // Volley form-encodes this map as the POST body.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val gApp = GlobalVariable()
                params["web_id"] =  gApp.web_id
                return params
            }
        }
        que.add(postRequest1)
    }

    /**
     * Shows the install prompt. Install opens url with ACTION_VIEW and leaves the dialog open; a
     * missing handler is only logged.
     */
    fun alertInstall(url : String){
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_install, null)

        //AlertBuilder
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDView)

        //show dialog
        val  mAlertDialog = mBuilder.show()
        // The window is sized in pixels, 700 by 600.
        mAlertDialog!!.window!!.setLayout(700,600)

        mAlertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDView.findViewById<Button>(R.id.btnInstall).setText("Install")
        //cancel button
        mDView.findViewById<Button>(R.id.btnCloseInstall).setOnClickListener {
            mAlertDialog.dismiss()
        }

        mDView.findViewById<Button>(R.id.btnInstall).setOnClickListener{
            val viewIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
            try {
                startActivity(viewIntent)
            } catch (err: ActivityNotFoundException) {
                Log.d("888", err.message.toString())
            }
        }
        // Outside taps no longer close it, but setCancelable is untouched, so the back key still
        // cancels.
        mAlertDialog!!.setCanceledOnTouchOutside(false)
    }

    /**
     * Reads strings from a context wrapped for lang and updates four labels in place without
     * recreating the activity. It then saves lang and dims the chosen flag to half opacity while
     * restoring the others. For a code with no matching when branch, the labels change and the
     * code is saved, but flag alphas stay as they were.
     */
    fun changeLanguageRealtime(lang: String){
        var context = WrapperLanguage.wrap(this, lang)
        var resour = context.resources
        //change btn text
        findViewById<Button>(R.id.btnRegister).setText(resour.getString(R.string.Register))
        // The login label is a TextView inside the btnLoginProgress layout.
        findViewById<View>(R.id.btnLoginProgress).findViewById<TextView>(R.id.tvProgressbar).setText(resour.getString(R.string.Login))
        findViewById<EditText>(R.id.txtusername).setHint(resour.getString(R.string.Username))
        findViewById<EditText>(R.id.txtpwd).setHint(resour.getString(R.string.Password))
        // Saving here lets attachBaseContext wrap the base context with this language the next
        // time the activity is created.
        myPreference.language=lang
        when (lang) {
            "en" -> {
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(0.5f)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1f)

            }
            "cn" -> {
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(0.5f)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1f)
            }
            "th" -> {
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(0.5f)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1f)
            }
            "vn" -> {
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(0.5f)
            }
            "kr" -> {
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(0.5f)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1f)
            }
            "in" -> {
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(0.5f)
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1f)
            }
            "ma" -> {
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(0.5f)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1f)
            }
            "kh" -> {
                findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagCn).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagTh).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagKh).setAlpha(0.5f)
                findViewById<ImageView>(R.id.ivFlagKr).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagId).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagMa).setAlpha(1f)
                findViewById<ImageView>(R.id.ivFlagVn).setAlpha(1f)
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // myPreference is created here rather than in onCreate because the saved language is
        // needed to wrap the base context, and this runs first. A null newBase throws.
        myPreference=MyPreference(newBase!!)
        super.attachBaseContext(WrapperLanguage.wrap(newBase, myPreference.language!!))
    }

    /**
     * Fetches the device's public address as JSON and stores its "ip" value under "publicip"; on
     * error only a log is written and the old value stays.
     */
    fun getPublicIP() {
        val url = "https://api.ipify.org?format=json"
        // Instantiate the RequestQueue.
        val que = Volley.newRequestQueue(this)

        val postRequest = JsonObjectRequest(Request.Method.GET, url, null,
            Response.Listener { response ->
                val pref = getPreferences(Context.MODE_PRIVATE)
                val edit: SharedPreferences.Editor = pref.edit()
                edit.putString("publicip", response.get("ip").toString())
                edit.apply()
            }, Response.ErrorListener { err ->
                Log.d("888",err.message.toString())
            })
        que.add(postRequest)

    }

    //login check username and password is empty or not
    fun login(username: String, password: String) {
        //connection detector class instance
        var cd = ConnectionDetector()

        // The connection is checked again, so the offline branches in onCreate end at the
        // no-internet dialog.
        if (cd.isConnected(this)) {
            // Only both fields empty counts as missing data: username "" with password "x" is
            // still sent.
            if (username.length == 0 && password.length == 0) {
                showMessage("3")
            } else {

                loginRequest(this,username, password)

            }
        } else {
            showMessage("1")
        }
    }

    //login show alert dialog message
    fun showMessage(msg: String) {

        // "1", "2" and "3" are raised locally; the negative codes arrive as the server's msg from
        // loginRequest; anything else gets a generic dialog.
        var context = WrapperLanguage.wrap(this, myPreference.language!!)
        var resour = context.resources

        var strCancel = resour.getString(R.string.Cancel)
        when (msg) {
            "1" -> {
                var strTitle = resour.getString(R.string.No_internet_connection)
                var strMessage = resour.getString(R.string.Please_turn_on_your_internet)
                alertDialog(strTitle,strMessage,strCancel)
            }
            "2" -> {
                var strTitle = resour.getString(R.string.Incorrect)
                var strMessage = resour.getString(R.string.Please_input_again)
                alertDialog(strTitle,strMessage,strCancel)
            }
            "3" -> {
                var strTitle = resour.getString(R.string.Data_empty)
                var strMessage = resour.getString(R.string.Please_input_your_data)
                alertDialog(strTitle,strMessage,strCancel)
            }
            "-1" -> {
                var strTitle = resour.getString(R.string.Incorrect)
                var strMessage = resour.getString(R.string.User_suspended)
                alertDialog(strTitle,strMessage,strCancel)
            }
            "-2" -> {
                var strTitle = resour.getString(R.string.Incorrect)
                var strMessage = resour.getString(R.string.Username_and_password_not_match)
                alertDialog(strTitle,strMessage,strCancel)
            }
            "-3" -> {
                var strTitle = resour.getString(R.string.Incorrect)
                var strMessage = resour.getString(R.string.Empty_some_data_requirement)
                alertDialog(strTitle,strMessage,strCancel)
            }
            "-4" -> {
                var strTitle = resour.getString(R.string.Please_waiting)
                var strMessage = resour.getString(R.string.Loginmany)
                alertDialog(strTitle,strMessage,strCancel)
            }
            else -> {
                var strTitle = "Defualt!"
                var strMessage = "Defualt"
                alertDialog(strTitle,strMessage,strCancel)
            }
        }

    }
    ////==================================================================
    ///////////////// Alert Dialog //////////////////////////////////////////////////////////

    fun alertDialog(setT: String, msg: String, strCancel: String){

        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet, null)

        //AlertBuilder
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDView)

        //show dialog
        val  mAlertDialog = mBuilder.show()
        // Sized in pixels, 700 by 600.
        mAlertDialog!!.window!!.setLayout(700,600)

        mAlertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDView.findViewById<TextView>(R.id.tvTitle).setText(setT)
        mDView.findViewById<TextView>(R.id.tvContent).setText(msg)
        mDView.findViewById<Button>(R.id.btnCancel).setText(strCancel)
        //cancel button
        mDView.findViewById<Button>(R.id.btnCloseInternet).setOnClickListener {
            // dismiss() does not fire the cancel listener below, so unlike btnCancel this path
            // does not reapply full-screen mode.
            mAlertDialog.dismiss()
        }
        mDView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            mAlertDialog.dismiss()
            setFullScreen()
        }
        // Runs when the back key or another cancel closes the dialog.
        mAlertDialog.setOnCancelListener {
            setFullScreen()
        }
        // Every showMessage path ends here, so any message dialog reopens the login gate.
        countClick=0
    }

    /**
     * super is not called, so back does not finish the activity; it only hides the bars again.
     */
    override fun onBackPressed() {
        setFullScreen()
    }

    //clear save preferences
    fun clearPreferences() {
        val pref = getPreferences(Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString("username", "")
        edit.putString("password", "")
        // commit writes synchronously; the in-memory values read right after in onCreate are
        // updated either way.
        edit.commit()
    }

    // Encrypting the plain text using a public key.
    fun encrypt(message: String, key: String): String {
        // Throws if key is not valid Base64 or not an RSA key; loginRequest catches it.
        val pubKey = key.toPublickey()
        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, pubKey)
        }
        // toByteArray uses UTF-8. A message above the padding limit makes doFinal throw, which
        // loginRequest's try catches.
        val encryptedBytes = cipher.doFinal(message.toByteArray())
        // Base64.DEFAULT inserts line breaks every 76 characters; a 256-byte block becomes 344
        // characters ending in "==".
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }

    /**
     * Expects the Base64 text of a DER X.509 SubjectPublicKeyInfo, i.e. a PEM body without its
     * header lines.
     */
    fun String.toPublickey(): PublicKey {
        val keyBytes: ByteArray = Base64.decode(this, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance(CRYPTO_METHOD)
        return keyFactory.generatePublic(spec)
    }

    /* login api */
    fun loginRequest(context: Context,username: String, password: String) {
        //handle request
        val url = "https://appserver.example/?page=login_submitter"
        // Instantiate the RequestQueue.
        val que = Volley.newRequestQueue(context)

        // Request a string response from the provided URL.
        val listener = Response.Listener<String> { response ->
            val gson = Gson()
            if (response != null) {

                // Code "1" means success; any other code shows the message dialog mapped from msg.
                val myjson = gson.fromJson(response, UserEntity.MineUserInfo::class.java)
                if (myjson.code == "1") {
                    val gApp = GlobalVariable()
                    var usernames = myjson.data.useracc
                    var mysess = myjson.data.session_id
                    var userids = myjson.data.user_id

                    //store username
                    savePreferences(usernames, password)
                    var plainText = "${gApp.web_id}**${usernames}**${myjson.data.password}**${pubIP}**${gApp.fromWhere}**${mysess}**${userids}"

                    //crypt
                    try {
                        // Example: "ab+/c=" becomes "ab._c-". Line breaks added by encrypt are
                        // left unchanged.
                        val strEqua = encrypt(plainText, gApp.pubKey).replace("+", ".").replace("/", "_").replace("=", "-")
                        //String -> replace + . / _ = -

                        val intent = Intent(this, MainActivity::class.java).apply {
                            putExtra("userid", userids)
                            putExtra("sessid", mysess)
                            putExtra("keys", strEqua)
                            putExtra("httpUri", httpUri)
                            putExtra("newtab", newtab)
                        }
                        startActivity(intent)
                        // The gate is reset only after MainActivity starts; if encryption throws,
                        // the catch below only logs.
                        countClick=0
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    } catch (err: Exception) {
                        Log.d("888key", err.message.toString())
                    }
                } else {
                    //err msg
                    showMessage(myjson.msg)
                }

            }

        }
        // A network or HTTP error releases the gate without showing a dialog.
        val errorListener = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
            countClick=0
        }
        val postRequest1: StringRequest = object : StringRequest(Method.POST, url,
            listener,
            errorListener
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val gApp = GlobalVariable()
                var IPs = pubIP+" - "+gApp.fromWhere
                params["username"] = username
                params["password"] = password
                params["web_id"] = gApp.web_id
                params["IP"] =  IPs
                params["from"] = gApp.fromWhere
                return params
            }
        }
        que.add(postRequest1)
    }

    //save login preferences
    fun savePreferences(username: String, password: String) {
        val pref = getPreferences(Context.MODE_PRIVATE)
        val edit = pref.edit()
        // The password key is removed rather than stored; apply writes asynchronously.
        edit.putString("username", username)
        edit.remove("password")
        edit.apply()
    }

    fun setFullScreen(){
        // IMMERSIVE_STICKY hides the status and navigation bars; a swipe shows them only briefly.
        // Keyboards and dialogs can still clear these flags, so callers reapply them.
        this.window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    //hide statusbar
    fun hideStatusBar(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A window-level flag that hides the status bar; setFullScreen adds view-level flags on
        // top.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

}
