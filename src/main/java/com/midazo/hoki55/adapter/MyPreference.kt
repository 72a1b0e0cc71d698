/*
 * Keeps a language code in private shared preferences under the key loginCount, reading en when
 * none is saved.
 */
package com.midazo.hoki55.adapter

import android.content.Context

//the chosen language code, kept between starts
class MyPreference(context: Context) {

    val pref = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE)

    var language: String?
        get() = pref.getString("loginCount", "en")
        set(value) = pref.edit().putString("loginCount", value).apply()
}
