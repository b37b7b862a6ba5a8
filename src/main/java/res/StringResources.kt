package res

import com.selronix.player.R

/**
 * Ids das strings da tela de carregamento (res/values/strings.xml).
 * Getters, não `const val`: os ids do R não são finais.
 */
object StringResources {
    val downloading: Int get() = R.string.downloading
    val downloadingDetails: Int get() = R.string.downloading_details
    val percentFormat: Int get() = R.string.percent_format
}
