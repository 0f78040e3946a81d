/*
 * Starts the app's shared services once per process and then preloads ads. Koin comes first so
 * later code can resolve dependencies, followed by Firebase, Crashlytics, the download dispatcher
 * limit, Remote Config and OneSignal push. Mobile Ads and the interstitial manager start in a
 * coroutine on the main dispatcher after a 2-second delay. Native ad preloading starts at once in
 * the same onCreate, so it begins before that delayed block runs.
 */
package com.drasavik.facebook

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.onesignal.OneSignal
import com.drasavik.facebook.di.appModule
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

import com.drasavik.fb.hd.nologin.R

open class App : Application() {
    /**
     * Parent of the coroutine launched in onCreate; cancelling it in onTerminate also drops a
     * still-pending delayed ad start.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Koin must be started before anything resolves dependencies from appModule. Koin 2.x times
        // its INFO logging with a kotlin.time class that newer Kotlin runtimes changed: log errors only.
        startKoin { androidLogger(Level.ERROR);androidContext(this@App);modules(appModule) }

        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // At most 3 OkDownload tasks run together; later tasks wait in the dispatcher's queue.
        DownloadDispatcher.setMaxParallelRunningCount(3)
        // Until a fetch is activated, Remote Config reads fall back to the values in this defaults
        // resource.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_default)
        // The fetch runs asynchronously and is not awaited, so reads soon after launch may still
        // see the defaults.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()

        //For push notification
        val builder = OneSignal.startInit(this)
        // Push notifications that arrive while the app is in the foreground still appear as system
        // notifications.
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
        builder.unsubscribeWhenNotificationsAreDisabled(true)
        builder.init()

        // Initialize ads after a short delay
        scope.launch {
            delay(2000)
            // The interstitial manager is only initialized inside this delayed block, so its
            // showAd does nothing during the first 2 seconds.
            MobileAds.initialize(this@App, getString(R.string.app_admod_id))
            InterstitialAdManager.getInstance().init(this@App)
        }

        NativeAdManager.getInstance().preloadNativeAds(this)
    }

    override fun onTerminate() {
        job.cancel()
        super.onTerminate()
    }
}
