package com.bridania.presence

import android.annotation.SuppressLint
import android.content.Context

/**
 * Holds the application context of the last activity that attached to the plugin.
 */
@SuppressLint("StaticFieldLeak")
object ContextHolder {
    var applicationContext: Context? = null
}
