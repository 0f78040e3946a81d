package com.drasavik.facebook.ads.support

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.drasavik.facebook.util.ToastHelper
import com.drasavik.fb.hd.nologin.R
import g.c.a.a.a.c
import g.c.a.a.a.f_2
import g.c.a.a.a.h_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import timber.log.Timber

/**
 * Keeps "is_free_user" in step with billing results. A missing value reads as true, so nothing
 * recorded means a free user.
 */
abstract class BillingActivity : AppCompatActivity(), c.c_2 {
    private lateinit var sharedPref: SharedPreferences
    private lateinit var connectionLiveData: ConnectivityLiveData
    private var billingReady = false
    private var billingClient: c? = null
    private val job = SupervisorJob()
    val scope = CoroutineScope(Dispatchers.Default + job)

    override fun i() {
        billingReady = true
        Timber.d("onBillingInitialized")
    }

    override fun k(productId: String, details: h_2?) {
        ToastHelper.show(this, R.string.purchase_successfully_notification)
        with(sharedPref.edit()) {
            putBoolean("is_free_user", false)
            apply()
        }
    }

    override fun e() {}

    /**
     * Any billing error marks the user free again, even after an earlier successful purchase.
     */
    override fun q(errorCode: Int, error: Throwable?) {
        Timber.d("onBillingError: " + errorCode.toString() + " ==> " + error)
        with(sharedPref.edit()) {
            putBoolean("is_free_user", true)
            apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!billingClient!!.t(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
        Timber.d("onActivityResult")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = getSharedPreferences("facebook-downloader", MODE_PRIVATE)
        billingClient =
            c(
                this,
                "YOUR_LICENSE_KEY",
                this
            )
        // The check is only logged; setup carries on either way.
        if (!c.u(this)) {
            Timber.d("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }
        connectionLiveData = ConnectivityLiveData(this)
        // Re-reads the purchase state each time connectivity reports true, including the first
        // value delivered to this observer.
        connectionLiveData.observe(this, {
            if (it) checkPurchaseState()
        })
    }

    override fun onDestroy() {
        job.cancel()
        connectionLiveData.removeObservers(this)
        billingClient?.E()
        super.onDestroy()
    }

    private fun checkPurchaseState() {
        Timber.d("Getting purchase state...")
        val transactionDetails =
            billingClient!!.q("com.fbvd.remove_ad")
        if (transactionDetails != null) {

            // A null state is treated as Canceled. Only Refunded and PurchasedSuccessfully write
            // the flag; the other states leave it as it was.
            when (transactionDetails.i.g_3.i ?: f_2.Canceled) {
                f_2.Refunded -> {
                    Timber.d("Refunded")
                    with(sharedPref.edit()) {
                        putBoolean("is_free_user", true)
                        apply()
                    }
                }
                f_2.Canceled -> {
                    Timber.d("Canceled")
                }
                f_2.SubscriptionExpired -> {
                    Timber.d("SubscriptionExpired")
                }
                f_2.PurchasedSuccessfully -> {
                    Timber.d("PurchasedSuccessfully")
                    with(sharedPref.edit()) {
                        putBoolean("is_free_user", false)
                        apply()
                    }
                }
            }
        } else {
            // With no transaction details, the stored flag is left untouched.
            Timber.d("TransactionDetails is null!")
        }
    }

    fun purchaseRemoveAd() {
        // Calls made before i() has run are dropped silently.
        if (billingReady) {
            billingClient!!.B(this, "com.fbvd.remove_ad")
        }
    }

    fun isFreeUser() = sharedPref.getBoolean("is_free_user", true)

}
