/*
 * Returns the DAO's completed-media count as a suspend function, ignoring the coroutine scope
 * argument.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao
import kotlinx.coroutines.CoroutineScope

internal class CompletedMediaCounterSecond(private val dao: AppDao) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = dao.countCompletedMedia()
}
