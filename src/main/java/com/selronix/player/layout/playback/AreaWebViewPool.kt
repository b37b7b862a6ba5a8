package com.selronix.player.layout.playback

import android.content.Context
import android.content.MutableContextWrapper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selronix.player.util.WebAppInterface

/**
 * Pool LRU das WebViews usadas como players de AREAS de layout (HTML).
 *
 *  - Cache por chave da area, limite 8.
 *  - Uma WebView e reutilizada quando volta para a MESMA chave de area.
 *  - TETO: 8 WebViews vivas. Ao atingir o teto despeja a LRU que nao esta em uso;
 *    se todas estiverem em uso, cria alem do teto.
 *  - Higiene entre trocas: stopLoading + navegacao a about:blank + devolucao ao pool.
 *  - WebViews inutilizaveis sao DESCARTADAS e destruidas.
 */
object AreaWebViewPool {

    private const val TAG = "AreaWebViewPool"
    private const val MAX_AREA_WEBVIEWS = 8

    private class PooledWebView(
        val webView: WebView,
        val appInterface: WebAppInterface?,
        val ctxWrapper: MutableContextWrapper,
        var lastUsedMillis: Long,
        var inUse: Boolean
    )

    // LRU (accessOrder=true): chave mais antiga cai na iteracao.
    private val pool = LinkedHashMap<String, PooledWebView>(8, 0.75f, true)

    private var appContext: Context? = null

    // Camada de hardware da WebView das areas; desligada por padrao (LAYER_TYPE_NONE).
    @Volatile private var useHardwareLayer = false

    @Volatile var createdCount = 0
        private set
    @Volatile var reusedCount = 0
        private set
    @Volatile private var destroyedCount = 0
    @Volatile private var evictedCount = 0
    @Volatile var discardedCount = 0
        private set

    /**
     * Handle devolvido ao adquirir uma WebView do pool. [key] identifica a area e
     * deve ser passado ao descartar/reciclar/liberar.
     */
    class AreaWebViewHandle internal constructor(
        val key: String,
        val webView: WebView
    )

    /**
     * Devolve uma WebView pronta para a area [preferredKey], proveniente do pool.
     * A WebView usa o [context] informado como contexto base.
     */
    @Synchronized
    fun acquire(preferredKey: String, context: Context): AreaWebViewHandle {
        if (appContext == null) {
            appContext = context.applicationContext
        }

        // Resolve colisao de chave entre areas distintas: anexa sufixo incremental
        // para evitar reuso indevido da MESMA WebView por duas areas diferentes.
        var key = preferredKey
        var collisionSuffix = 0
        while (pool[key]?.inUse == true && collisionSuffix < MAX_AREA_WEBVIEWS) {
            collisionSuffix++
            key = "$preferredKey#$collisionSuffix"
            Log.w(TAG, "Chave de área duplicada — usando $key")
        }

        // 1) Reaproveita a mesma WebView se a area voltou (mesma chave).
        pool[key]?.let { existing ->
            detachFromParent(existing.webView)
            existing.ctxWrapper.setBaseContext(context)
            existing.inUse = true
            existing.lastUsedMillis = SystemClock.elapsedRealtime()
            reusedCount++
            applyLayerType(existing.webView)
            return AreaWebViewHandle(key, existing.webView)
        }

        // 2) TETO: 8 WebViews vivas. Antes de criar a nova, despeja a LRU
        //    que NAO esta em uso. Se todas as entradas estiverem em uso,
        //    cria alem do teto.
        while (pool.size >= MAX_AREA_WEBVIEWS) {
            val lruKey = pool.entries.filter { !it.value.inUse }.minByOrNull { it.value.lastUsedMillis }?.key
            if (lruKey == null) {
                Log.w(TAG, "Pool no teto ($MAX_AREA_WEBVIEWS) e todas em uso — criando além do teto")
                break
            }
            pool.remove(lruKey)?.let {
                Log.w(TAG, "♻️ Despejando WebView do pool (LRU): $lruKey")
                destroy(it)
                evictedCount++
            }
        }

        // 3) Cria nova WebView. Envolvida em wrapper para podermos
        // trocar o contexto a cada aplicacao do layout sem recriar a WebView.
        val wrapper = MutableContextWrapper(context)
        val webView = WebView(wrapper)
        val appInterface = configure(webView, context)

        val pooled = PooledWebView(
            webView = webView,
            appInterface = appInterface,
            ctxWrapper = wrapper,
            lastUsedMillis = SystemClock.elapsedRealtime(),
            inUse = true
        )
        pool[key] = pooled
        createdCount++
        Log.i(TAG, "🆕 WebView de área criada: $key (vivas=${pool.size}, criadas=$createdCount)")
        return AreaWebViewHandle(key, webView)
    }

    /** Numero atual de WebViews vivas no pool. */
    @Synchronized
    fun getPoolSize(): Int = pool.size

    /** Configura campos estaveis (uma vez) numa WebView recem-criada. */
    private fun configure(webView: WebView, context: Context): WebAppInterface? {
        var appInterface: WebAppInterface? = null
        try {
            webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            webView.visibility = View.GONE

            val appContext = context.applicationContext
            appInterface = WebAppInterface(appContext)
            // Registra a interface JS nativa como AndroidTTS
            webView.addJavascriptInterface(appInterface, "AndroidTTS")

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                setSupportZoom(false)
                builtInZoomControls = false
                loadWithOverviewMode = true
                useWideViewPort = true
            }

            webView.setBackgroundColor(0)
            applyLayerType(webView)
        } catch (e: Exception) {
            Log.e(TAG, "Erro na configuração base da WebView: ${e.message}", e)
        }
        return appInterface
    }

    private fun applyLayerType(webView: WebView) {
        try {
            webView.setLayerType(
                if (useHardwareLayer) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE,
                null
            )
        } catch (_: Exception) {}
    }

    private fun detachFromParent(webView: WebView) {
        try {
            (webView.parent as? ViewGroup)?.removeView(webView)
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao destacar WebView do pai: ${e.message}")
        }
    }

    /**
     * Descarta a WebView da [areaKey] (ex.: ficou inutilizavel). Ela eh removida do
     * pool e destruida de fato, evitando reuso de estado corrompido.
     */
    @Synchronized
    fun discard(areaKey: String) {
        pool.remove(areaKey)?.let {
            Log.w(TAG, "🗑️ Descartando WebView inutilizável: $areaKey")
            destroy(it)
            discardedCount++
        }
    }

    private fun destroy(pw: PooledWebView) {
        detachFromParent(pw.webView)
        try {
            // Encerra a interface JS antes de destruir a WebView.
            pw.appInterface?.shutdown()
        } catch (_: Exception) {}
        try {
            pw.webView.stopLoading()
            pw.webView.webChromeClient = null
            pw.webView.loadUrl("about:blank")
            pw.webView.removeAllViews()
            pw.webView.destroy()
            destroyedCount++
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao destruir WebView do pool: ${e.message}")
        }
        appContext?.let { pw.ctxWrapper.setBaseContext(it) }
    }

    /**
     * Higiene ao trocar de midia em uma area SEM destruir a WebView.
     * Para o carregamento, descarrega o documento e devolve a WebView ao pool.
     */
    @Synchronized
    fun recycle(areaKey: String) {
        val pw = pool[areaKey] ?: return
        try {
            pw.webView.stopLoading()
            // Substitui o client por um WebViewClient padrao antes de descarregar a pagina.
            pw.webView.webViewClient = WebViewClient()
            pw.webView.webChromeClient = null
            pw.webView.loadUrl("about:blank")
            pw.webView.onPause()
            pw.webView.visibility = View.GONE
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao reciclar $areaKey: ${e.message}")
        }
        detachFromParent(pw.webView)
        appContext?.let { pw.ctxWrapper.setBaseContext(it) }
        pw.inUse = false
        pw.lastUsedMillis = SystemClock.elapsedRealtime()
    }

    /**
     * Libera TODAS as WebViews do pool. Idempotente.
     */
    @Synchronized
    fun releaseAll() {
        if (pool.isEmpty()) return
        Log.i(TAG, "🧹 Liberando ${pool.size} WebViews de área")
        pool.values.forEach { destroy(it) }
        pool.clear()
        appContext = null
    }
}
