package resources

import com.selronix.player.R

/**
 * Nome do app (res/values/strings.xml), pelos dois nomes que os chamadores usam.
 * Getters, não `const val`: os ids do R não são finais.
 */
object StringResources {
    val appName: Int get() = R.string.app_name
    @Suppress("PropertyName")
    val app_name: Int get() = R.string.app_name
}
