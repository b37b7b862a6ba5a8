/*
 * Returns true when the DAO counts at least one completed media item; the scope is unused.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao
import kotlinx.coroutines.CoroutineScope

internal class HasCompletedMediaCheck(private val dao: AppDao) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = dao.countCompletedMedia() > 0
}
