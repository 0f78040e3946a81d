/*
 * Koin bindings: HomeViewModel gets the Application plus a type-resolved dependency, while
 * HomeDownloadListener is a single shared instance.
 */
package com.drasavik.facebook.di

import com.drasavik.facebook.ui.home.HomeDownloadListener
import com.drasavik.facebook.ui.home.HomeViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    viewModel {
        HomeViewModel(androidApplication(), get())
    }
    single {
        HomeDownloadListener(get())
    }
}
