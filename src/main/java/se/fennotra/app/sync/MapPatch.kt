package se.fennotra.app.sync

import org.json.JSONObject

/**
 * A sparse patch for one keyed map: [del] keys are removed, [set] values replace whole, and
 * [within] patches a nested map one level deeper, entry by entry.
 */
data class MapPatch(
    val set: JSONObject,
    val del: List<String>,
    val within: Map<String, MapPatch> = emptyMap(),
) {
    /**
     * A null held is treated as empty. Order matters: a key both deleted and set ends up set, and
     * within then patches the result. Untouched nested values are shared with held, not copied.
     */
    fun applyTo(held: JSONObject?): JSONObject {
        val out = JSONObject()
        held?.keys()?.forEach { out.put(it, held.get(it)) }
        for (k in del) out.remove(k)
        for (k in set.keys()) out.put(k, set.get(k))
        // A missing or non-object entry is rebuilt from an empty map.
        for ((k, sub) in within) out.put(k, sub.applyTo(out.optJSONObject(k)))
        return out
    }
}
