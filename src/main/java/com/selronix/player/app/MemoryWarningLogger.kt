package com.selronix.player.app

// ── Memory listeners (pure — no activity refs) ──────────────────────────────

internal val MEMORY_WARNING_LOGGER: (Float) -> Unit = { pct ->
    android.util.Log.w("PlayerActivity", "⚠️ Memory warning: ${(pct * 100).toInt()}% free")
}
