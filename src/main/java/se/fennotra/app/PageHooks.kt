package se.fennotra.app

/**
 * Actions the web page hands back to native chrome.
 */
class PageHooks(
    val onOpenUrl: (String) -> Unit,
    val onOpenLink: (String) -> Unit,
    val onOpenStats: () -> Unit,
    val onWordSelected: (selected: Boolean) -> Unit,
    val onWordStatus: (status: Int) -> Unit,
    val onReaderView: (open: Boolean) -> Unit,
    val onNarration: (state: String) -> Unit,
    val onForceOffer: (show: Boolean) -> Unit,
    val onPadListening: (Boolean) -> Unit,
    val padTakesOver: () -> Boolean,
    val wordBarShows: () -> Boolean,
    val onMediaSession: (json: String) -> Unit,
    val onAnkiQueued: () -> Unit = {}
)
