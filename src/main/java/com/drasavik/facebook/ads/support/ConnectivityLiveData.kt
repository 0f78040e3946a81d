/*
 * Posts true or false for network connectivity while it has active observers. onActive first posts
 * the state read from activeNetworkInfo. It then listens in one of three ways by API level: a
 * default-network callback from N, a cellular-or-Wi-Fi callback from Lollipop, and the
 * connectivity broadcast below that. The callbacks post directly, and the broadcast rereads the
 * active network.
 */
package com.drasavik.facebook.ads.support

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.lifecycle.LiveData

/**
 * Publishes whether a network is connected. Registration in onActive() and removal in onInactive() must pick the
 * same mechanism for each API level.
 */
class ConnectivityLiveData(private val appContext: Context) : LiveData<Boolean>() {
    private val networkFilter: IntentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")

    private val connectivityManager: ConnectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Assigned in init only from Lollipop on; below that no path reads it, since onActive and
     * onInactive use the receiver there.
     */
    private lateinit var networkCallback: NetworkStateCallback
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshConnectionState()
        }
    }

    override fun onActive() {
        super.onActive()
        // Gives new observers the current state at once instead of waiting for the next network
        // event.
        refreshConnectionState()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val builder: NetworkRequest.Builder = NetworkRequest.Builder()
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
        } else {
            appContext.registerReceiver(receiver, networkFilter)
        }
    }

    override fun onInactive() {
        super.onInactive()
        // Both callback branches in onActive() registered the same networkCallback, so one unregister
        // covers them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } else {
            appContext.unregisterReceiver(receiver)
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = NetworkStateCallback(this)
        }
    }

    fun refreshConnectionState() {
        val networkInfo =
            connectivityManager.activeNetworkInfo
        val isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting
        // postValue hands the value to the main thread, so this may be called from other threads;
        // several posts before delivery keep only the last.
        postValue(isConnected)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    class NetworkStateCallback(private val liveData: ConnectivityLiveData) :
        ConnectivityManager.NetworkCallback() {
        /**
         * Each callback posts its value without rereading activeNetworkInfo.
         */
        override fun onAvailable(network: Network) {
            liveData.postValue(true)
        }

        override fun onLost(network: Network) {
            liveData.postValue(false)
        }
    }
}
