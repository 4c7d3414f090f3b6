package se.fennotra.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

class StoreWait : AppCompatActivity() {
    /** Hands the intent on to MainActivity, with everything it carried. */
    private fun handBack() {
        startActivity(handedOn(this, intent, MainActivity::class.java))
        finish()
        overridePendingTransition(0, 0)
    }

    /** End the wait: hand on if we are in front, otherwise just finish. */
    private val done = {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) handBack() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Already ready means there is no wait, so no layout is built.
        if (FennotraApp.ready) {
            handBack()
            return
        }
        FennotraApp.whenReady(done)

        // 96 dp at density 2.0 gives 192 px.
        val iconPx = (ICON_DP * resources.displayMetrics.density).toInt()
        setContentView(
            FrameLayout(this).apply {
                setBackgroundResource(R.color.bg)
                addView(
                    ImageView(this@StoreWait).apply {
                        setImageResource(R.mipmap.ic_launcher_round)
                    },
                    FrameLayout.LayoutParams(iconPx, iconPx, android.view.Gravity.CENTER),
                )
            },
        )
    }

    override fun onDestroy() {
        // Unregistering here keeps done from running after this activity is gone.
        FennotraApp.forget(done)
        super.onDestroy()
    }

    private companion object {
        /** The shown icon's size, in dp. */
        const val ICON_DP = 96
    }
}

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
    .setFlags((from.flags and URI_GRANTS) or Intent.FLAG_ACTIVITY_NO_ANIMATION)
