package se.fennotra.app

import android.os.Build

/** The platform's grant budget: 512 from API 30 on, 128 below. */
private val PLATFORM_GRANTS = if (Build.VERSION.SDK_INT >= 30) 512 else 128

/** Grants kept back for other uses. */
private const val OTHER_GRANTS = 16

private const val TABLE_FILE = "video-files.json"

/** Every id this app writes: 32 lowercase hex digits, and nothing else. */
internal val ID_PATTERN = Regex("^[0-9a-f]{32}$")

/** How many files the table may hold: the platform's grants less those kept back. */
internal val MAX_FILES = PLATFORM_GRANTS - OTHER_GRANTS

private const val TAG = "fennotra"
