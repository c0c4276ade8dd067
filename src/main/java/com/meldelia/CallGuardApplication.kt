package com.meldelia

import android.app.Application

/**
 * Builds the app's single AppContainer and starts the background work that lives as long as the
 * process.
 */
class CallGuardApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.callbackCandidatePoller.start()
    }
}
