package se.fennotra.app

import android.content.Context

/** AppBridge as MainActivity makes it, with hooks that do nothing; [videoPage] says whether the video page is showing. */
fun appBridgeOf(context: Context, videoPage: Boolean = false) = AppBridge(context,
    PageHooks({}, {}, {}, {}, {}, {}, {}, {}, {}, { false }, { false }, {}),
    onReadingChanged = {}, onDialogChanged = {}, onShelfBackChanged = {}, onPickBackupFolder = {},
    onAskListenerAccess = {}, onAskPostNotifications = {}, onOpenRecent = { _, _ -> }, onSaveFile = { _, _ -> false },
    onVideoPick = {}, isVideoPage = { videoPage }, onVideoSaveSubs = { _, _, _ -> })
