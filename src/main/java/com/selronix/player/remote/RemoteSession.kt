package com.selronix.player.remote

import android.app.Activity
import android.content.Context
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import org.json.JSONObject

/** Sessão de suporte remoto: a URL aberta pelo painel (remote_start) e o seu estado. */
object RemoteSession {

    private const val TAG = "RemoteSession"

    @Volatile private var url: String? = null
    @Volatile private var startedAt = 0L
    @Volatile private var stoppedAt = 0L
    @Volatile private var stopReason: String? = null

    private val isActive: Boolean get() = url != null

    @Synchronized
    fun start(activity: Activity, url: String) {
        if (this.url != null && this.url != url) stop("nova sessão")
        this.url = url
        startedAt = System.currentTimeMillis()
        stopReason = null
        Log.i(TAG, "Sessão remota iniciada em ${activity.localClassName}: $url")
        RemoteLogger.log("info", "remote", "Sessão remota iniciada: $url")
    }

    @Synchronized
    fun stop(reason: String) {
        val current = url ?: return
        url = null
        stoppedAt = System.currentTimeMillis()
        stopReason = reason
        Log.i(TAG, "Sessão remota encerrada ($reason): $current")
        RemoteLogger.log("info", "remote", "Sessão remota encerrada ($reason)")
    }

    fun buildStatus(context: Context): JSONObject = JSONObject().apply {
        put("active", isActive)
        put("url", url ?: JSONObject.NULL)
        put("started_at", startedAt)
        put("stopped_at", stoppedAt)
        put("stop_reason", stopReason ?: JSONObject.NULL)
        put("ready", RemoteManager.ensureReady(context))
    }
}
