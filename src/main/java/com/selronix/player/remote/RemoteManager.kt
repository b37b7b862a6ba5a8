package com.selronix.player.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Pré-condições do suporte remoto. */
object RemoteManager {

    /** true se a sessão remota pode rodar agora: há rede com acesso à internet. */
    fun ensureReady(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
