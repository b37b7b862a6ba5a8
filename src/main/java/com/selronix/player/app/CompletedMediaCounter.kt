/*
 * Exposes the DAO's completed-media count as a suspend function; the passed coroutine scope is
 * ignored.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao
import kotlinx.coroutines.CoroutineScope

internal class CompletedMediaCounter(private val dao: AppDao) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = dao.countCompletedMedia()
}
