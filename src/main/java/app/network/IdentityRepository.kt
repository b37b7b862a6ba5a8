package app.network

import android.content.Context
import android.content.SharedPreferences

/**
 * Identidade do aparelho guardada entre execuções: o último layout conhecido da estação
 * (fonte reserva do layout atual quando o manifesto salvo não traz um).
 */
class IdentityRepository private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("playtv_identity", Context.MODE_PRIVATE)

    fun getLayoutId(): String? = prefs.getString(KEY_LAYOUT_ID, null)

    fun setLayoutId(layoutId: String?) {
        prefs.edit().putString(KEY_LAYOUT_ID, layoutId).apply()
    }

    companion object {
        private const val KEY_LAYOUT_ID = "layout_id"

        @Volatile
        private var instance: IdentityRepository? = null

        fun getInstance(context: Context): IdentityRepository =
            instance ?: synchronized(this) {
                instance ?: IdentityRepository(context).also { instance = it }
            }
    }
}
