package app.overlay

/**
 * Estado de áudio partilhado entre a rádio e quem toca vídeo.
 *
 * [isMuted]: a rádio está no modo "mudo" com item selecionado — o som dos vídeos deve ficar
 * desligado. [videoPlayingProvider]: diz se um vídeo com som está tocando agora (modos
 * baixar/pausar). Lidos pelo tick da rádio na main thread.
 */
object MuteController {
    @Volatile var isMuted: Boolean = false
    @Volatile var videoPlayingProvider: () -> Boolean = { false }
}
