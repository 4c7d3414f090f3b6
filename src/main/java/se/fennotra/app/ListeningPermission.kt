package se.fennotra.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import se.fennotra.app.listening.hasNotificationAccess

/**
 * Ber om rätten att posta notiser och om åtkomst till aviseringar (lyssnartjänsten), och visar
 * vägen till systemets inställningar när det behövs.
 *
 * Varje steg ligger i en egen metod.
 */
class ListeningPermission(
    private val activity: AppCompatActivity,
    /** Får varje visad dialog och en funktion som visar den igen. */
    private val shown: (AlertDialog, () -> Unit) -> Unit = { _, _ -> },
) {
    /** Satt när användaren har skickats till inställningarna för lyssnaråtkomst. */
    private var awaitingGrant = false

    /** Efter svaret på notisfrågan förklaras lyssnaråtkomsten. */
    private val askToPost = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Runs for either answer, granted or denied.
        explainListenerAccess()
    }

    /** Frågar om notiser utan något steg efteråt. */
    private val askToPostAlone = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private val store get() = NativeStore.of(activity)

    /**
     * Frågar bara en gång: först om notiser, om de saknas, och sedan om lyssnaråtkomst.
     */
    fun askOnFirstRun() {
        // The flag is written before any prompt is shown, so a run that is interrupted midway
        // never asks again.
        if (store.get(listOf("askedListenerAccess")).optBoolean("askedListenerAccess", false)) return
        store.set(JSONObject().put("askedListenerAccess", true))

        if (!hasNotificationPermission(activity)) {
            // Recording this sends a later askToPostNotifications to the settings screen instead
            // of launching the system prompt a second time.
            store.set(JSONObject().put("askedPostNotifications", true))
            askToPost.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            explainListenerAccess()
        }
    }

    /**
     * Har systemets fråga redan visats öppnas appens notisinställningar i stället.
     */
    fun askToPostNotifications() {
        if (hasNotificationPermission(activity)) return
        if (store.get(listOf("askedPostNotifications")).optBoolean("askedPostNotifications", false)) {
            openNotificationSettings()
        } else {
            store.set(JSONObject().put("askedPostNotifications", true))
            askToPostAlone.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Faller tillbaka på appens detaljsida om notisinställningarna inte går att öppna.
     */
    private fun openNotificationSettings() {
        val notice = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        // startActivity throws when no screen handles the intent, and the app details page is used
        // instead.
        runCatching { activity.startActivity(notice) }.onFailure { openAppSettings() }
    }

    /**
     * Med åtkomsten redan beviljad öppnas inställningarna direkt, annars förklaras den först.
     */
    fun askAgain() = if (hasNotificationAccess(activity)) {
        openSettings()
    } else {
        explainListenerAccess()
    }

    /**
     * Förklarar lyssnaråtkomsten i en dialog, om den inte redan är beviljad.
     */
    private fun explainListenerAccess() {
        if (hasNotificationAccess(activity)) return
        shown(
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.listener_ask_title)
                .setMessage(
                    activity.getString(
                        R.string.listener_ask_body,
                        Languages.active(activity).inText(activity),
                    ),
                )
                .setPositiveButton(R.string.listener_ask_open) { _, _ -> openSettings() }
                .setNegativeButton(R.string.listener_ask_later, null)
                .show(),
        ) { explainListenerAccess() }
    }

    fun openSettings() {
        // Set before leaving so that onResumed acts only on a return from these settings; any
        // other resume is ignored.
        awaitingGrant = true
        openListenerSettings(activity)
    }

    /**
     * Åtkomsten beviljades inte: tipsa en gång om begränsade inställningar.
     */
    private fun explainRestrictedSettings() {
        val flag = "hintedRestrictedSettings"
        // The flag is set before the dialog is shown, so the hint appears once even if it is
        // dismissed.
        if (store.get(listOf(flag)).optBoolean(flag, false)) return
        store.set(JSONObject().put(flag, true))

        restrictedDialog()
    }

    private fun restrictedDialog() {
        shown(
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.restricted_title)
                .setMessage(R.string.restricted_body)
                .setPositiveButton(R.string.restricted_open) { _, _ -> openAppSettings() }
                .setNegativeButton(R.string.restricted_dismiss, null)
                .show(),
        ) { restrictedDialog() }
    }

    private fun openAppSettings() {
        val details = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null),
        )
        runCatching { activity.startActivity(details) }.onFailure {
            // Failure is only logged; the user gets no other feedback.
            Log.e("fennotra", "no app details screen on this device", it)
        }
    }

    /**
     * Tillbaka från inställningarna: har åtkomsten beviljats slås smart spårning på och tjänsten
     * startas, annars visas tipset om begränsade inställningar.
     */
    fun onResumed() {
        if (!awaitingGrant) return
        if (!hasNotificationAccess(activity)) {
            // Cleared in both branches, so each trip to the settings leads to at most one hint or
            // one enabling.
            awaitingGrant = false
            explainRestrictedSettings()
            return
        }

        awaitingGrant = false
        // The existing settings object is extended rather than replaced, so its other keys are
        // written back unchanged; when it is absent a new one is started.
        val settings = store.get(listOf("settings")).optJSONObject("settings") ?: JSONObject()
        settings.put("smartTracking", true)
        store.set(JSONObject().put("settings", settings))

        FennotraService.start(activity)
        Toast.makeText(
            activity,
            activity.getString(
                R.string.listener_granted,
                Languages.active(activity).inText(activity),
            ),
            Toast.LENGTH_LONG,
        ).show()
    }
}
