package app.state

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * StateMachine - Controlador de estado GLOBAL.
 *
 * Garante que a aplicação transite entre estados válidos dentro do fluxo definido em [AppState].
 */
object StateMachine {

    /**
     * Starts as Unconfigured; from there only Authenticated is reachable through the table,
     * besides Blocked and Unconfigured.
     */
    private val mutableState = MutableStateFlow<AppState>(AppState.Unconfigured)
    val state: StateFlow<AppState> = mutableState.asStateFlow()

    /**
     * Está ocorrendo reprodução (online ou offline)?
     */
    val isPlaybackActive: Boolean
        get() {
            val s = mutableState.value
            return s is AppState.Playing || s is AppState.OfflinePlaying
        }

    /**
     * Valida transições legais entre estados.
     *
     * Qualquer transição proibida será BLOQUEADA.
     *
     * @param current Estado atual
     * @param next    Estado desejado
     */
    fun isTransitionAllowed(current: AppState, next: AppState): Boolean {
        // Sempre permite bloquear ou resetar/desconfigurar em qualquer estado
        if (next is AppState.Blocked) return true
        // Checked before the table, so Blocked can still reach Unconfigured although its branch
        // lists only Authenticated and Syncing.
        if (next is AppState.Unconfigured) return true

        // Exhaustive over the sealed class, so a new state fails to compile until its row is
        // added. No row lists its own state, because repeats are dropped earlier by isSameState.
        return when (current) {
            is AppState.Unconfigured -> next is AppState.Authenticated
            is AppState.Authenticated -> {
                next is AppState.Syncing ||
                    next is AppState.Downloading ||
                    next is AppState.Playing ||
                    next is AppState.OfflinePlaying ||
                    next is AppState.WaitingForContent
            }
            is AppState.Syncing -> {
                next is AppState.Downloading ||
                    next is AppState.Playing ||
                    next is AppState.OfflinePlaying ||
                    next is AppState.WaitingForContent
            }
            is AppState.Downloading -> {
                next is AppState.Playing ||
                    next is AppState.OfflinePlaying ||
                    next is AppState.WaitingForContent ||
                    next is AppState.Syncing
            }
            is AppState.Playing -> {
                next is AppState.OfflinePlaying ||
                    next is AppState.Syncing ||
                    next is AppState.WaitingForContent ||
                    next is AppState.Downloading
            }
            is AppState.OfflinePlaying -> {
                next is AppState.Playing ||
                    next is AppState.Syncing ||
                    next is AppState.WaitingForContent ||
                    next is AppState.Downloading
            }
            is AppState.WaitingForContent -> {
                next is AppState.Syncing ||
                    next is AppState.Downloading ||
                    next is AppState.Playing ||
                    next is AppState.OfflinePlaying
            }
            is AppState.Blocked -> {
                // Só permite desbloquear para autenticado ou tentar sync
                next is AppState.Authenticated || next is AppState.Syncing
            }
        }
    }

    /**
     * Descreve o nome do estado (útil para debug/log).
     */
    fun describeState(appState: AppState): String = when (appState) {
        is AppState.Unconfigured -> "Unconfigured"
        is AppState.Authenticated -> "Authenticated"
        is AppState.Syncing -> "Syncing"
        is AppState.Downloading -> "Downloading"
        is AppState.Playing -> "Playing"
        is AppState.OfflinePlaying -> "OfflinePlaying"
        is AppState.WaitingForContent -> "WaitingForContent"
        is AppState.Blocked -> "Blocked(${appState.reason})"
    }

    /**
     * Indica se trata-se realmente da mesma classe de estado.
     * Para Blocked, compara o motivo.
     */
    fun isSameState(a: AppState, b: AppState): Boolean {
        return when {
            a === b -> true
            // Every state except Blocked is a data object, so the same class means the same state.
            a.javaClass != b.javaClass -> false
            a is AppState.Blocked && b is AppState.Blocked -> a.reason == b.reason
            else -> true
        }
    }

    /**
     * Realiza transição para o novo estado de forma SEGURA e LOGADA.
     *
     * @param newState Novo estado a ser ativado
     * @param force Ignora validação de transição (usar com cautela)
     */
    @Synchronized
    fun transitionTo(newState: AppState, force: Boolean = false) {
        // Read, check and write all happen under the object's lock, so two callers cannot both
        // validate against the same old state.
        val current = mutableState.value

        // Evita transições redundantes
        if (isSameState(current, newState)) return

        // Valida transição se não for forçada
        if (!force && !isTransitionAllowed(current, newState)) {
            Log.w(
                "StateMachine",
                "⚠️ Transição inválida bloqueada: ${describeState(current)} ──► ${describeState(newState)}"
            )
            // A rejected transition is only logged; the caller gets no result and the state stays
            // unchanged.
            return
        }

        Log.d(
            "StateMachine",
            "State: ${describeState(current)} ──► ${describeState(newState)}"
        )

        // Only this assignment writes the flow, so every state change passes the checks above
        // unless force is set.
        mutableState.value = newState
    }
}
