@file:JvmName("StoreWaitKt")

package se.fennotra.app

import android.content.Context
import android.content.Intent

/**
 * The copy keeps the action, data and extras, and only the target class changes. setFlags replaces
 * every launch flag.
 */
fun handedOn(
    context: Context,
    from: Intent,
    to: Class<*>,
) = Intent(from).setClass(context, to)
    // Only the URI grant flags carry over, and the switch is not animated.
    .setFlags(
        (from.flags and
            (
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            )) or Intent.FLAG_ACTIVITY_NO_ANIMATION,
    )
