/*
 * Base activity that handles the remove-ad purchase and keeps its result as the "is_free_user"
 * flag in the "facebook-downloader" preferences. onCreate builds the BillingProcessor and observes
 * ConnectivityLiveData, and each true value triggers a purchase recheck. The billing callbacks and
 * that recheck write the flag, and isFreeUser() reads it. purchaseRemoveAd() starts a purchase
 * only after onBillingInitialized, and onDestroy cancels the scope, the observers and the billing
 * client.
 */
package com.drasavik.facebook.ads.support

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.drasavik.facebook.util.toast
import com.drasavik.fb.hd.nologin.R
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseState
import com.anjlab.android.iab.v3.TransactionDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import timber.log.Timber

abstract class BillingActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    private lateinit var sharedPref: SharedPreferences
    private lateinit var connectionLiveData: ConnectivityLiveData
    /**
     * Set only by onBillingInitialized and never reset; purchaseRemoveAd checks it.
     */
    private var billingReady = false
    private var billingClient: BillingProcessor? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; onDestroy
     * cancels the job, ending every coroutine started in scope.
     */
    private val job = SupervisorJob()
    val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onBillingInitialized() {
        billingReady = true
        Timber.d("onBillingInitialized")
    }

    /**
     * Any finished purchase marks the user as paying; productId is not checked.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        toast(R.string.purchase_successfully_notification)
        with(sharedPref.edit()) {
            putBoolean("is_free_user", false)
            apply()
        }
    }

    override fun onPurchaseHistoryRestored() {}

    /**
     * Every billing error sets the flag back to true, so isFreeUser() reports true until a later
     * purchase or a PurchasedSuccessfully check clears it.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Timber.d("onBillingError: " + errorCode.toString() + " ==> " + error)
        with(sharedPref.edit()) {
            putBoolean("is_free_user", true)
            apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // handleActivityResult returns true when the result belonged to the billing flow; only
        // other results go to super.
        if (!billingClient!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
        Timber.d("onActivityResult")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = getSharedPreferences("facebook-downloader", MODE_PRIVATE)
        billingClient =
            BillingProcessor(
                this,
                "YOUR_LICENSE_KEY",
                this
            )
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Timber.d("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }
        connectionLiveData = ConnectivityLiveData(this)
        // With this activity as owner, values arrive only while it is started; each true value
        // rechecks the purchase, including the first one ConnectivityLiveData posts on activation.
        connectionLiveData.observe(this, {
            if (it) checkPurchaseState()
        })
    }

    override fun onDestroy() {
        job.cancel()
        connectionLiveData.removeObservers(this)
        billingClient?.release()
        super.onDestroy()
    }

    /**
     * Reads the stored transaction for the remove-ad product. Only Refunded sets the flag to true
     * and only PurchasedSuccessfully sets it to false; other states leave it as is.
     */
    private fun checkPurchaseState() {
        Timber.d("Getting purchase state...")
        val transactionDetails =
            billingClient!!.getPurchaseTransactionDetails("com.fbvd.remove_ad")
        if (transactionDetails != null) {

            // A null state falls into the Canceled branch, so it changes nothing.
            when (transactionDetails.purchaseInfo.purchaseData.purchaseState ?: PurchaseState.Canceled) {
                PurchaseState.Refunded -> {
                    Timber.d("Refunded")
                    with(sharedPref.edit()) {
                        putBoolean("is_free_user", true)
                        apply()
                    }
                }
                PurchaseState.Canceled -> {
                    Timber.d("Canceled")
                }
                PurchaseState.SubscriptionExpired -> {
                    Timber.d("SubscriptionExpired")
                }
                PurchaseState.PurchasedSuccessfully -> {
                    Timber.d("PurchasedSuccessfully")
                    with(sharedPref.edit()) {
                        putBoolean("is_free_user", false)
                        apply()
                    }
                }
            }
        } else {
            Timber.d("TransactionDetails is null!")
        }
    }

    fun purchaseRemoveAd() {
        // Calls made before onBillingInitialized() has run are dropped silently.
        if (billingReady) {
            billingClient!!.purchase(this, "com.fbvd.remove_ad")
        }
    }

    fun isFreeUser() = sharedPref.getBoolean("is_free_user", true)

}
