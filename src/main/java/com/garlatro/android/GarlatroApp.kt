/*
 * Application that initializes Firebase when the process starts, so FirebaseApp.getInstance in
 * Analytics works. It also gives WorkManager a default-built configuration.
 */
package com.garlatro.android

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp

class GarlatroApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
