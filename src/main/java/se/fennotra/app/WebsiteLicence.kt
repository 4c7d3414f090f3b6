package se.fennotra.app

/** The licence state the website last reported, and who to tell when it changes. */
object WebsiteLicence {
    @Volatile
    var onChange: (() -> Unit)? = null
    @Volatile
    var said: String = ""
        private set

    fun judged(state: String) {
        // Any state other than these two is ignored.
        if (state != "licensed" && state != "free") return
        // A repeated state does not notify.
        if (state == said) return
        // Stored before the listener runs, so it reads the new state.
        said = state
        onChange?.invoke()
    }
}
