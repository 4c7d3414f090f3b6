package se.fennotra.app.backup

/**
 * Log tag; private, so visible only inside this file.
 */
private const val TAG = "fennotra"
