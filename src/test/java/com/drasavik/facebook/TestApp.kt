/*
 * Undoes what an earlier test in the same JVM left behind, installs the providers as Android
 * would, and only then runs App.onCreate so it starts on fresh state. Koin is stopped so it can
 * start again, and running downloads are cancelled before the OkDownload singleton is dropped. The
 * cached database, ad managers and Remote Config instance are then cleared by reflection, by field
 * name.
 */
package com.drasavik.facebook

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.drasavik.facebook.db.VideoDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.liulishuo.okdownload.OkDownload
import org.koin.core.context.stopKoin

/**
 * The host's part of the start under Robolectric, which picks this class in place of App. Android
 * starts each run in a new process and installs the manifest's content providers before
 * Application.onCreate; Robolectric keeps one JVM for all tests and installs no providers.
 */
class TestApp : App() {
    override fun onCreate() {
        stopKoin()
        OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.let {
            (it.get(null) as OkDownload?)?.downloadDispatcher()?.cancelAll()
            it.set(null, null)
        }
        for ((type, field) in listOf(VideoDatabase::class.java to "INSTANCE", NativeAdManager::class.java to "instance",
                InterstitialAdManager::class.java to "instance", FirebaseRemoteConfig::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        // providers is null when the manifest declares none, and attachInfo also runs each
        // provider's onCreate.
        info.providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
    }
}
