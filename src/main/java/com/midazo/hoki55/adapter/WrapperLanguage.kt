/*
 * Copies the context's configuration so the original stays untouched, sets Locale(lang) on the
 * copy, and wraps the context that createConfigurationContext derives from it.
 */
package com.midazo.hoki55.adapter

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

object WrapperLanguage {

    //a context whose resources come in the language lang
    fun wrap(context: Context, lang: String): ContextWrapper {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(lang))
        return ContextWrapper(context.createConfigurationContext(config))
    }
}
