/*
 * The application class named in the manifest. It keeps the running Application where code
 * without a Context of its own, such as VoiceDialogPlugin, can reach it.
 */
package com.cyretro.app

import android.app.Application

class AppProvider : Application() {

    companion object {
        lateinit var application: Application
    }

    override fun onCreate() {
        super.onCreate()
        application = this
    }
}
