package se.fennotra.app

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import se.fennotra.app.backup.Backup
import se.fennotra.app.listening.hasNotificationAccess
import se.fennotra.app.sync.BookFiles
import se.fennotra.app.sync.Snapshot
import se.fennotra.app.sync.SyncServer

/**
 * The bridge for the app's own pages: every method of [PageBridge] plus the ones that reach the store, the system,
 * the listening service, sync, backups and the files the pages bring in.
 */
class AppBridge(context: Context, hooks: PageHooks,
  private val onReadingChanged: (Boolean) -> Unit,
  private val onDialogChanged: (Boolean) -> Unit,
  private val onShelfBackChanged: (Boolean) -> Unit,
  private val onPickBackupFolder: () -> Unit,
  private val onAskListenerAccess: () -> Unit,
  private val onAskPostNotifications: () -> Unit,
  // Opens a page from the recent list on its surface.
  private val onOpenRecent: (surface: String, url: String) -> Unit,
  // Saves a file through the system and answers whether anything was written.
  private val onSaveFile: (name: String, text: String) -> Boolean,
  // A video page's picker.
  private val onVideoPick: (kind: String) -> Unit,
  // The picker, the subtitle saving and the playback credit answer only on the video page.
  private val isVideoPage: () -> Boolean,
  private val onVideoSaveSubs: (id: String, name: String, text: String) -> Unit,
) : PageBridge(context, hooks) {
  override val mayRebuild: Boolean = true

  // Uploads are allowed only from the video page.
  override val mayUpload: Boolean
    get() = isVideoPage()

  @JavascriptInterface
  fun ocrPageStart(lang: String?, image: String?, columns: Boolean): String =
    Ocr.startPage(context, lang, image, columns, this)

  @JavascriptInterface
  fun getItems(keysJson: String?): String {
    // A missing or unreadable key list becomes null keys instead of an exception.
    val keys = runCatching { keysJson?.let { JSONArray(it).let { a -> List(a.length()) { i -> a.getString(i) } } } }.getOrNull()
    return store.getText(keys)
  }

  /**
   * A null argument is read as an empty object. Any failure, including unreadable JSON, answers
   * -1.
   */
  @JavascriptInterface
  fun setItems(itemsJson: String?): Long =
    runCatching { JSONObject(itemsJson ?: "{}").let { write(it, memberTexts(itemsJson ?: "{}", it)) } }.getOrDefault(-1L)

  // The items together with the revision they were read at, so a later guarded write can prove nothing changed underneath.
  @JavascriptInterface
  fun getItemsGuarded(keysJson: String?): String = runCatching {
      // A null argument is read as an empty list of keys.
      val arr = JSONArray(keysJson ?: "[]")
      val keys = List(arr.length()) { i -> arr.getString(i) }
      // The revision is quoted so it always lands as a JSON string, but the items text is placed
      // in unchanged, so it must already be JSON. For example, revision r7 gives
      // {"revision":"r7","items":...}. Any failure answers an empty string rather than JSON.
      val (text, revision) = store.getTextWithRevision(keys)
      """{"revision":${JSONObject.quote(revision)},"items":$text}"""
    }.getOrDefault("")

  // Commits only while the revision is still the one the caller read. The reply is the committed
  // version, -2 when another write had overtaken, -1 when the input could not be used.
  @JavascriptInterface
  fun setItemsIfUnchanged(revision: String?, itemsJson: String?): Long =
    runCatching {
      val items = JSONObject(itemsJson ?: "{}")
      // The members are the object's own names. An empty object gives an empty list.
      val members = items.keys().asSequence().toList()
      // A null from the store becomes -2. That keeps it apart from -1, which only a thrown
      // exception produces.
      store.setIfUnchanged(members, revision ?: "", items) ?: -2L
    }.getOrDefault(-1L)

  // Removes the named members.
  @JavascriptInterface
  fun removeItems(keysJson: String?): Long =
    runCatching {
      // A null argument is read as an empty list. Any failure answers -1.
      val keys = JSONArray(keysJson ?: "[]").let { a -> List(a.length()) { i -> a.getString(i) } }
      store.remove(keys)
    }.getOrDefault(-1L)

  // Hands the website's licence judgement on.
  @JavascriptInterface
  fun setLicenceState(state: String?) { WebsiteLicence.judged(state ?: "") }
  // The system's languages, or empty when they cannot be read.
  @JavascriptInterface
  fun systemLanguages(): String =
    runCatching { UiLanguage.system(context) }.getOrDefault("")
  // Clears the speech cache off the calling thread.
  @JavascriptInterface
  fun ttsClear() { Thread { TtsCache.clear(context) }.start() }
  // Whether a line is already in the speech cache.
  @JavascriptInterface
  fun ttsHas(cacheKey: String?): Boolean = !cacheKey.isNullOrEmpty() && TtsCache.has(context, cacheKey)
  // Marks a cached line as kept.
  @JavascriptInterface
  fun ttsKeep(cacheKey: String?): Boolean = !cacheKey.isNullOrEmpty() && TtsCache.keep(context, cacheKey)
  // Removes the recorded speech for a language.
  @JavascriptInterface
  fun speechRemove(lang: String?): String = Clips.remove(context, lang ?: "")

  // The latest pages for the active language.
  @JavascriptInterface
  fun recentPages(): String = Recent.json(Recent.latest(context, Languages.active(context).id))
  @JavascriptInterface
  fun openRecent(surface: String?, url: String?) {
    // A null or empty surface or address is dropped without calling the handler.
    if (surface.isNullOrEmpty() || url.isNullOrEmpty()) return
    onOpenRecent(surface, url)
  }

  @JavascriptInterface
  fun setReading(reading: Boolean) = onReadingChanged(reading)
  // Whether a page dialog is open.
  @JavascriptInterface
  fun setDialogOpen(open: Boolean) = onDialogChanged(open)
  // Whether the page has a shelf to go back to.
  @JavascriptInterface
  fun setShelfBack(has: Boolean) = onShelfBackChanged(has)
  // Reading what other apps play needs notification access.
  @JavascriptInterface
  fun hasListenerAccess(): Boolean = hasNotificationAccess(context)
  @JavascriptInterface
  fun openListenerSettings() { se.fennotra.app.openListenerSettings(context) }
  @JavascriptInterface
  fun askListenerAccess() = onAskListenerAccess()
  @JavascriptInterface
  fun canPostNotifications(): Boolean = hasNotificationPermission(context)
  @JavascriptInterface
  fun askPostNotifications() = onAskPostNotifications()
  // The service reads the setting itself; this makes it look again.
  @JavascriptInterface
  fun setSmartTracking(enabled: Boolean) { FennotraService.reconcile(context); FennotraService.nudge() }

  /**
   * The argument is not used; reconciling makes the service look at the setting itself.
   */
  @JavascriptInterface
  fun setSyncEnabled(enabled: Boolean) { FennotraService.reconcile(context) }
  // Sets the pairing key; the answer carries the key in use or the reason it was refused.
  @JavascriptInterface
  fun setPairingKey(key: String?): String = runCatching {
    // On a refusal, the exception's message becomes the error. The localized text is used only
    // when there is no message.
    JSONObject().put("ok", true).put("key", Snapshot.setPairingKey(context, key)).toString()
  }.getOrElse { JSONObject().put("ok", false).put("error",
    it.message ?: UiLanguage.strings(context).getString(R.string.sync_code_refused)).toString() }

  // What the sync options show: address, port, key, this device, the known computers and recent refusals.
  @JavascriptInterface
  fun syncInfo(): String {
    val json = JSONObject()
    val host = SyncServer.lanAddress(context)
    json.put("address", host ?: JSONObject.NULL)
    // The port is also written into the pairing code below, so both places must change together.
    json.put("port", SyncServer.DEFAULT_PORT)
    json.put("key", Snapshot.pairingKey(context))
    json.put("device", Snapshot.deviceId(context))
    // Sync counts as running only when the service runs and sync is wanted.
    json.put("running", FennotraService.running && FennotraService.syncWanted(context))
    // The code typed on the computer: address, port and key in one string.
    json.put("code", host?.let { "$it:${SyncServer.DEFAULT_PORT}#${Snapshot.pairingKey(context)}" } ?: JSONObject.NULL)
    // Known computers, most recently seen first.
    val store = NativeStore.of(context)
    // A missing or non-object entry gives an empty map, so the list comes out empty.
    val computers = store.get(listOf("syncComputers")).optJSONObject("syncComputers") ?: JSONObject()
    val list = JSONArray()
    // Members whose value is not an object are skipped.
    computers.keys().asSequence().mapNotNull { k -> computers.optJSONObject(k)?.let { k to it } }
      .sortedByDescending { it.second.optLong("lastSeen") }
      .forEach { (id, c) -> list.put(JSONObject().put("id", id).put("name", c.optString("name"))
        .put("lastSeen", c.optLong("lastSeen")).put("lastSync", c.optLong("lastSync"))
        // Seen at: the later of the live sighting and the stored one.
        .put("live", SyncServer.live(id)).put("seenAt", maxOf(SyncServer.seenAt(id) ?: 0L, c.optLong("lastSeen")))
        .put("tooBig", c.optLong("tooBig"))) }
    json.put("computers", list)
    // Refusals of the last ten minutes, newest first.
    val refusedMap = store.get(listOf("syncRefused")).optJSONObject("syncRefused") ?: JSONObject()
    // 600 000 ms is ten minutes. The filter is strictly later than the cutoff, so a refusal
    // exactly ten minutes old is dropped.
    val cutoff = System.currentTimeMillis() - 600_000L
    val refused = JSONArray()
    refusedMap.keys().asSequence().mapNotNull { k -> refusedMap.optJSONObject(k)?.let { k to it } }
      .filter { it.second.optLong("at") > cutoff }
      .sortedByDescending { it.second.optLong("at") }
      .forEach { (id, r) -> refused.put(JSONObject().put("id", id).put("name", r.optString("name")).put("at", r.optLong("at"))) }
    json.put("refused", refused)
    return json.toString()
  }

  // Forgets a computer from the known ones.
  @JavascriptInterface
  fun removeComputer(id: String?): String {
    // An empty or null id forgets nothing, yet the answer is still ok.
    if (!id.isNullOrEmpty()) SyncServer.forget(context, id)
    return JSONObject().put("ok", true).toString()
  }
  @JavascriptInterface
  fun isTracking(): Boolean = FennotraService.running
  @JavascriptInterface
  fun isCounting(): Boolean = FennotraService.counting
  @JavascriptInterface
  fun isUnsure(): Boolean = FennotraService.unsure
  @JavascriptInterface
  fun playingNow(): String = FennotraService.nowPlaying ?: ""
  // The app's visible name for a package, or the package itself when there is none.
  @JavascriptInterface
  fun appLabel(pkg: String?): String {
    val packageName = pkg ?: ""
    // A blank name, whitespace included, comes back as it was given.
    if (packageName.isBlank()) return packageName
    // The lookup fails for a package that cannot be found. Then the package name itself is
    // answered.
    val label = runCatching {
      val pm = context.packageManager
      pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrNull()
    return label?.takeIf { it.isNotBlank() } ?: packageName
  }
  @JavascriptInterface
  fun listenerRefused(): Boolean = FennotraService.listenerRefused
  // Takes a reading now instead of waiting for the next system event.
  @JavascriptInterface
  fun refreshListening() { FennotraService.nudge() }

  // Backups to a folder the user picks.
  @JavascriptInterface
  fun backupInfo(): String = Backup.info(context).toString()
  @JavascriptInterface
  fun backupPickFolder() = onPickBackupFolder()
  @JavascriptInterface
  fun backupNow(): String = Backup.write(context).toString()
  @JavascriptInterface
  fun backupRead(): String = Backup.readAll(context).toString()
  @JavascriptInterface
  fun backupForget() { Backup.forgetFolder(context) }

  /**
   * A blank name or a null text is refused before the handler runs. Empty text is still passed on.
   */
  @JavascriptInterface
  fun saveFile(name: String?, text: String?): Boolean =
    !name.isNullOrBlank() && text != null && onSaveFile(name, text)

  // Book files arrive in parts: begin, append base64 chunks, finish. Finishing keeps the file only
  // when its bytes hash to the id it was begun under.
  @JavascriptInterface
  fun bookFileIds(): String = BookFiles.ids(context).toString()
  @JavascriptInterface
  fun bookFileHas(id: String?): Boolean = BookFiles.has(context, id)
  @JavascriptInterface
  fun bookFileBegin(id: String?): Boolean = BookFiles.beginPart(context, id)
  @JavascriptInterface
  fun bookFileAppend(id: String?, base64: String?): Boolean {
    // Text that is not valid base64 answers false before the part is touched.
    val bytes = runCatching { Base64.decode(base64 ?: "", Base64.DEFAULT) }.getOrNull() ?: return false
    // Each chunk is written at the part's current length, so chunks must be sent one after another
    // and in order.
    val at = BookFiles.partLength(context, id)
    // A negative length from the append counts as failure.
    return BookFiles.appendPart(context, id, at, bytes.inputStream(), bytes.size.toLong()) >= 0L
  }
  @JavascriptInterface
  fun bookFileFinish(id: String?): String {
    val got = BookFiles.finishPart(context, id)
    val answer = JSONObject()
    // The size is reported only when the hash matches the id. Otherwise the answer names the hash
    // the bytes actually gave.
    return if (got != null && got == id) answer.put("ok", true).put("id", got).put("size", BookFiles.sizeOf(context, id)).toString()
           else answer.put("ok", false).put("error", if (got == null) "nothing to store" else "the bytes hash to $got").toString()
  }
  @JavascriptInterface
  fun bookFileDelete(id: String?): Boolean = BookFiles.delete(context, id)

  // Own dictionaries arrive in parts of rows.
  @JavascriptInterface
  fun ownDictBegin(dictJson: String?): Boolean = OwnDicts.begin(context, dictJson)
  @JavascriptInterface
  fun ownDictAppend(id: String?, rowsJson: String?): Boolean = OwnDicts.append(context, id, rowsJson)
  @JavascriptInterface
  fun ownDictFinish(id: String?, entries: Int, bytes: Long): Boolean = OwnDicts.finish(context, id, entries, bytes)
  @JavascriptInterface
  fun ownDictUpdate(id: String?, patchJson: String?): Boolean = OwnDicts.update(context, id, patchJson)
  @JavascriptInterface
  fun ownDictRemove(id: String?): Boolean = OwnDicts.remove(context, id)
  @JavascriptInterface
  fun ownDictList(lang: String?): String = OwnDicts.list(context, lang)

  // Own voices, brought in as base64 parts.
  @JavascriptInterface
  fun ownVoiceList(): String = OwnVoices.list(context)
  @JavascriptInterface
  fun ownVoiceBegin(json: String?): String = OwnVoices.begin(context, json)
  @JavascriptInterface
  fun ownVoiceAppend(id: String?, base64: String?): Boolean = OwnVoices.append(context, id, base64)
  @JavascriptInterface
  fun ownVoiceFinish(id: String?, bytes: Long): String = OwnVoices.finish(context, id, bytes)
  @JavascriptInterface
  fun ownVoiceRemove(id: String?): Boolean = OwnVoices.remove(context, id)

  // Models for local machine translation.
  @JavascriptInterface
  fun mtDownload(filesJson: String?, base: String?): Boolean = MtModels.download(context, filesJson, base)
  @JavascriptInterface
  fun mtProgress(): String = MtModels.progress()
  @JavascriptInterface
  fun mtRemove(shasJson: String?): Boolean {
    LocalMt.stop()  // stop local translation before its models are removed
    return MtModels.remove(context, shasJson)
  }

  // Own fonts, brought in as base64 parts.
  @JavascriptInterface
  fun ownFontBegin(json: String?): String = OwnFonts.begin(context, json)
  @JavascriptInterface
  fun ownFontAppend(id: String?, base64: String?): Boolean = OwnFonts.append(context, id, base64)
  @JavascriptInterface
  fun ownFontFinish(id: String?, bytes: Long): String = OwnFonts.finish(context, id, bytes)
  @JavascriptInterface
  fun ownFontRemove(id: String?): Boolean = OwnFonts.remove(context, id)

  // The video page's own files; other pages get nothing from these.
  @JavascriptInterface
  fun videoPick(kind: String?) = onVideoPick(kind ?: "")
  /**
   * Off the video page, the id is echoed with ok false instead of the file's details.
   */
  @JavascriptInterface
  fun videoFileInfo(id: String?): String =
    if (isVideoPage()) VideoFiles.info(context, id).toString() else JSONObject().put("id", id ?: "").put("ok", false).toString()
  @JavascriptInterface
  fun videoSaveSubs(id: String?, name: String?, text: String?): Boolean {
    // The page check comes first, so no other page reaches the handler. The true answer means only
    // that the request was handed on.
    if (!isVideoPage() || name.isNullOrBlank() || text == null) return false
    onVideoSaveSubs(id ?: "", name, text)
    return true
  }
  @JavascriptInterface
  fun videoForget(id: String?) { if (isVideoPage()) VideoFiles.forget(context, id) }
  /**
   * The credit is asked for only on the video page; elsewhere the answer is false without calling
   * the service.
   */
  @JavascriptInterface
  fun listenLocalVideo(lang: String?, ms: Long, title: String?): Boolean =
    isVideoPage() && FennotraService.creditLocalVideo(context, lang, ms, title)
}
