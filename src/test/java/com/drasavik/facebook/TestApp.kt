package com.drasavik.facebook

import android.content.ContentProvider
import android.content.pm.PackageManager

/**
 * The host's part of the start under Robolectric, which picks this class in place of App: Android
 * installs the manifest's content providers before Application.onCreate, Robolectric does not.
 */
class TestApp : App() {
    override fun onCreate() {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
    }
}
