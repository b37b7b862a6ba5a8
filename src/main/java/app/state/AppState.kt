package app.state

/**
 * Estados globais possíveis da aplicação.
 *
 * [Unconfigured] é o estado inicial; [Blocked] carrega o motivo do bloqueio.
 */
sealed class AppState {
    data object Unconfigured : AppState()
    data object Authenticated : AppState()
    data object Syncing : AppState()
    data object Downloading : AppState()
    data object Playing : AppState()
    data object OfflinePlaying : AppState()
    data object WaitingForContent : AppState()
    /**
     * Different reasons make distinct states, so blocking again with a new reason still
     * transitions.
     */
    data class Blocked(val reason: String) : AppState()
}
