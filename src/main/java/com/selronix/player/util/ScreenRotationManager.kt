package com.selronix.player.util

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * 🔄 ScreenRotationManager - Gerenciador de rotação de tela
 * 
 * Formatos suportados:
 * - "H": Horizontal (padrão, 0°)
 * - "VE": Vertical Esquerda (90° esquerda / 270° direita)
 * - "VD": Vertical Direita (270° esquerda / 90° direita)
 */
class ScreenRotationManager(private val context: Context) {

    companion object {
        const val FORMAT_HORIZONTAL = "H"
        const val FORMAT_VERTICAL_LEFT = "VE"
        const val FORMAT_VERTICAL_RIGHT = "VD"
    }

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Aplica rotação ao root container da Activity/Fragment
     * 
     * @param rootContainer view raiz a ser rotacionada
     * @param formato "H", "VE" ou "VD"
     */
    fun applyRotation(rootContainer: FrameLayout, formato: String?) {
        val normalizedFormat = normalizeFormat(formato)
        
        // Obter dimensões da tela
        val screenMetrics = getDisplayMetrics()
        val screenWidth = screenMetrics.widthPixels
        val screenHeight = screenMetrics.heightPixels

        // 🔒 PROTEÇÃO: Verificar dimensões válidas; se ainda não houver, tentar novamente depois
        if (screenWidth == 0 || screenHeight == 0 || rootContainer.width == 0 || rootContainer.height == 0) {
            // Before the first layout pass the container, and possibly the display, report zero
            // size. The call re-posts itself with the raw formato and keeps retrying until all
            // four sizes are nonzero.
            Log.w("ScreenRotationManager", "Dimensões inválidas (Screen: ${screenWidth}x${screenHeight}, Container: ${rootContainer.width}x${rootContainer.height}). Postando para depois.")
            rootContainer.post {
                applyRotation(rootContainer, formato)
            }
            return
        }
        
        Log.d("ScreenRotationManager", "Aplicando rotação: $normalizedFormat em tela ${screenWidth}x${screenHeight}")

        // Resetar transformações anteriores
        resetTransformations(rootContainer)

        when (normalizedFormat) {
            FORMAT_HORIZONTAL -> {
                // Modo padrão horizontal
                applyHorizontalRotation(rootContainer)
            }
            FORMAT_VERTICAL_LEFT -> {
                // Rotacionar 270° (virar esquerda)
                applyVerticalLeftRotation(rootContainer, screenWidth, screenHeight)
            }
            FORMAT_VERTICAL_RIGHT -> {
                // Rotacionar 90° (virar direita)
                applyVerticalRightRotation(rootContainer, screenWidth, screenHeight)
            }
            else -> {
                // Fallback para horizontal
                applyHorizontalRotation(rootContainer)
            }
        }

        // Fixar posição do container após a rotação
        lockRootContainerPosition(rootContainer)
    }

    /**
     * Reseta todas as transformações para estado padrão
     */
    private fun resetTransformations(view: View) {
        // Horizontal mode sets no transform of its own, so it relies on this reset to clear a
        // previous vertical rotation, translation and pivot.
        view.rotation = 0f
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
        view.pivotX = 0f
        view.pivotY = 0f
    }

    /**
     * Horizontal: sem rotação
     */
    private fun applyHorizontalRotation(rootContainer: FrameLayout) {
        // Replacing the params restores full size and undoes the swapped width and height a
        // vertical mode set.
        rootContainer.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        rootContainer.requestLayout()
    }

    /**
     * Vertical Esquerda (VE): Rotacionar 270°
     * Isso faz a tela "virar para a esquerda"
     * 
     * Dimensões: Screen 1920x1080 → Layout 1080x1920
     * Pivot: canto superior esquerdo
     */
    private fun applyVerticalLeftRotation(rootContainer: FrameLayout, screenWidth: Int, screenHeight: Int) {
        // Para rotacionar corretamente, precisamos:
        // 1. Definir pivot no ponto de rotação
        // 2. Aplicar translation para reposicionar na tela
        
        // Pivot no ponto de rotação (canto superior esquerdo)
        rootContainer.pivotX = 0f
        rootContainer.pivotY = 0f
        
        // Rotacionar 270° (vertical esquerda)
        rootContainer.rotation = 270f
        
        // Após rotação, ajustar translation para preencher tela:
        // - translationX = 0
        // - translationY = screenHeight
        rootContainer.translationX = 0f
        // With the pivot at the top-left, 270° clockwise maps the 1080x1920 container onto x
        // 0..1920, y -1080..0. Shifting by screenHeight (1080) moves it to y 0..1080, which fills
        // a 1920x1080 screen.
        rootContainer.translationY = screenHeight.toFloat()
        
        // Redimensionar container para formato vertical
        // Dimensões: altura se torna largura, largura se torna altura
        rootContainer.layoutParams = FrameLayout.LayoutParams(
            screenHeight,  // altura da tela vira largura
            screenWidth    // largura da tela vira altura
        )
        rootContainer.requestLayout()
    }

    /**
     * Vertical Direita (VD): Rotacionar 90°
     * Isso faz a tela "virar para a direita"
     * 
     * Dimensões: Screen 1920x1080 → Layout 1080x1920
     * Pivot: canto superior esquerdo
     */
    private fun applyVerticalRightRotation(rootContainer: FrameLayout, screenWidth: Int, screenHeight: Int) {
        // Pivot no ponto de rotação (canto superior esquerdo)
        rootContainer.pivotX = 0f
        rootContainer.pivotY = 0f
        
        // Rotacionar 90° (vertical direita)
        rootContainer.rotation = 90f
        
        // Após rotação, ajustar translation para preencher tela:
        // - translationX = screenWidth
        // - translationY = 0
        rootContainer.translationX = screenWidth.toFloat()
        // 90° clockwise about the top-left maps the 1080x1920 container onto x -1920..0, y
        // 0..1080. Shifting by screenWidth (1920) brings it to x 0..1920.
        rootContainer.translationY = 0f
        
        // Redimensionar container para formato vertical
        // Dimensões: altura se torna largura, largura se torna altura
        rootContainer.layoutParams = FrameLayout.LayoutParams(
            screenHeight,  // altura da tela vira largura
            screenWidth    // largura da tela vira altura
        )
        rootContainer.requestLayout()
    }

    /**
     * 🔒 Desativa scroll/overscroll e consome toques de arrasto no container
     */
    private fun lockRootContainerPosition(rootContainer: View) {
        // Não interferir com scroll/navegação
        rootContainer.isScrollContainer = false
        rootContainer.overScrollMode = View.OVER_SCROLL_NEVER
        
        // Returning true only for ACTION_MOVE consumes drags, while down, up and other events stay
        // unconsumed. This replaces any touch listener already set on the container.
        rootContainer.setOnTouchListener { _, event ->
            // Consumir apenas eventos de arrasto
            event.action == android.view.MotionEvent.ACTION_MOVE
        }
    }

    /**
     * Normaliza variações de nomes de formato para valores padrão
     * Trata nulls, strings vazias e variações de case
     */
    fun normalizeFormat(formato: String?): String {
        if (formato == null || formato.isEmpty()) {
            return FORMAT_HORIZONTAL
        }
        // uppercase() ignores the locale, so matching is case-insensitive. "V" alone maps to
        // vertical left, and any unlisted value ends up horizontal.
        return when (formato.uppercase()) {
            "HORIZONTAL", "H", "CD" -> FORMAT_HORIZONTAL
            "VERTICAL", "V", "VE", "VERTICAL_LEFT" -> FORMAT_VERTICAL_LEFT
            "VERTICAL_RIGHT", "VD" -> FORMAT_VERTICAL_RIGHT
            else -> FORMAT_HORIZONTAL  // Fallback seguro
        }
    }

    /**
     * Verifica se o formato é vertical
     */
    fun isVerticalFormat(formato: String?): Boolean {
        val normalized = normalizeFormat(formato)
        return normalized == FORMAT_VERTICAL_LEFT || normalized == FORMAT_VERTICAL_RIGHT
    }

    /**
     * Obter rotação em graus baseado no formato
     */
    fun getCurrentRotation(formato: String?): Float {
        // These degrees match what applyRotation sets for each normalized format.
        val normalized = normalizeFormat(formato)
        return when (normalized) {
            FORMAT_VERTICAL_LEFT -> 270f
            FORMAT_VERTICAL_RIGHT -> 90f
            else -> 0f
        }
    }

    /**
     * Helper para obter métricas de display
     */
    private fun getDisplayMetrics(): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        // getRealMetrics reports the full display size including system bar areas, and the
        // translations and swapped sizes are built from these values.
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        return displayMetrics
    }
}
