package t5

/** Completion and error callbacks of the playback listeners. */
typealias Callback = () -> Unit
typealias MessageCallback = (String) -> Unit
