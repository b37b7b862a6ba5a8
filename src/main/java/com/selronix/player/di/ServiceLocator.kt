package com.selronix.player.di

import android.content.Context
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.AppDatabase

/** Ponto único de obtenção do AppDao do processo. */
object ServiceLocator {
    fun provideDao(context: Context): AppDao = AppDatabase.getInstance(context).appDao()
}
