/*
 * Converts between `vault.json` text and `VaultItem` lists. The parse functions take the raw JSON
 * string and turn blank or malformed input into an empty list or null instead of throwing;
 * `parseVault` hands the `items` array to `parseItems`, which calls `parseItem` on each entry.
 * `writeVault` goes the other way and omits null or default fields. A blob reference is read from
 * `filePath` or `blobRef` but written as `blobRef`, so a write followed by a read keeps it.
 */
package app.garlerex.keyboard.data

import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import org.json.JSONArray
import org.json.JSONObject

object VaultJson {
  fun parseVault(json: String?): List<VaultItem> {
    // Null, blank or unparseable JSON, or JSON with no `items` array, yields an empty list.
    if (json.isNullOrBlank()) return emptyList()
    return runCatching { parseItems(JSONObject(json).optJSONArray("items") ?: JSONArray()) }
      .getOrDefault(emptyList())
  }

  /** The `shared` top-level flag on an imported vault.json (null when absent / unavailable). */
  fun parseShared(json: String?): Boolean? {
    if (json.isNullOrBlank()) return null
    return runCatching {
      val o = JSONObject(json)
      // A present value that is neither a boolean nor a "true"/"false" string gives false here,
      // not null.
      if (o.has("shared") && !o.isNull("shared")) o.optBoolean("shared") else null
    }.getOrNull()
  }

  /** Parse the `entitlement` block (`{trialStart?, proUntil?}`). */
  fun parseEntitlement(json: String?): VaultEntitlement? {
    if (json.isNullOrBlank()) return null
    return runCatching {
      // The `return null` leaves `parseEntitlement` itself, because `runCatching` is inline, so a
      // missing block gives null rather than an entitlement whose fields are both null.
      val e = JSONObject(json).optJSONObject("entitlement") ?: return null
      VaultEntitlement(
        trialStart = if (e.has("trialStart") && !e.isNull("trialStart")) e.optDouble("trialStart") else null,
        proUntil = if (e.has("proUntil") && !e.isNull("proUntil")) e.optDouble("proUntil") else null,
      )
    }.getOrNull()
  }

  fun parseItems(arr: JSONArray): List<VaultItem> {
    val out = ArrayList<VaultItem>(arr.length())
    // Entries that aren't objects are skipped, so the list can be shorter than the array.
    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(parseItem(it)) }
    return out
  }

  fun parseItem(o: JSONObject): VaultItem {
    // A missing payload becomes an empty object, so every payload field parses to null and `kind`
    // falls back to the top-level key alone.
    val p = o.optJSONObject("payload") ?: JSONObject()
    return VaultItem(
      id = o.optString("id"),
      label = o.optString("label"),
      category = VaultCategory.fromWire(optStringOrNull(o, "category")),
      kind = VaultKind.fromWire(optStringOrNull(o, "kind") ?: optStringOrNull(p, "kind")),
      sensitive = o.optBoolean("sensitive", false),
      pinned = o.optBoolean("pinned", false),
      sortOrder = if (o.has("order") && !o.isNull("order")) o.optInt("order") else null,
      payload = VaultPayload(
        text = optStringOrNull(p, "text"),
        mapsUrl = optStringOrNull(p, "mapsUrl"),
        lat = optDoubleOrNull(p, "lat"),
        lng = optDoubleOrNull(p, "lng"),
        filePath = optStringOrNull(p, "filePath") ?: optStringOrNull(p, "blobRef"),
        mime = optStringOrNull(p, "mime"),
        fileName = optStringOrNull(p, "fileName"),
        sizeBytes = if (p.has("sizeBytes") && !p.isNull("sizeBytes")) p.optLong("sizeBytes") else null,
        blobBase64 = optStringOrNull(p, "blobBase64"),
      ),
      // Inbox shapes default (entity "Me", group null) when the entry omits these fields.
      entity = optStringOrNull(o, "entity") ?: "Me",
      group = optStringOrNull(o, "group"),
    )
  }

  /**
   * Serialize items to the `vault.json` wire shape ({ "version": 1, "items": [...] }).
   * [shared], when given, writes the top-level `shared` flag.
   */
  fun writeVault(items: List<VaultItem>, shared: Boolean? = null): String {
    val arr = JSONArray()
    for (item in items) {
      val p = JSONObject()
      item.payload.text?.let { p.put("text", it) }
      item.payload.mapsUrl?.let { p.put("mapsUrl", it) }
      item.payload.lat?.let { p.put("lat", it) }
      item.payload.lng?.let { p.put("lng", it) }
      // `filePath` is stored under the `blobRef` key, which `parseItem` reads when `filePath` is
      // absent.
      item.payload.filePath?.let { p.put("blobRef", it) }
      item.payload.mime?.let { p.put("mime", it) }
      item.payload.fileName?.let { p.put("fileName", it) }
      item.payload.sizeBytes?.let { p.put("sizeBytes", it) }
      item.payload.blobBase64?.let { p.put("blobBase64", it) }
      // `category` is written as the enum name and `kind` as its lowercased name; both go back
      // through `fromWire` when read.
      val o = JSONObject()
        .put("id", item.id)
        .put("label", item.label)
        .put("category", item.category.name)
        .put("kind", item.kind.name.lowercase())
        .put("sensitive", item.sensitive)
        .put("pinned", item.pinned)
        .put("payload", p)
      item.sortOrder?.let { o.put("order", it) }
      // Inbox shapes: write the fields only when non-default.
      if (item.entity != "Me") o.put("entity", item.entity)
      item.group?.let { o.put("group", it) }
      arr.put(o)
    }
    // `version` is always 1, and `shared` is added only when it is non-null.
    val root = JSONObject().put("version", 1).put("items", arr)
    shared?.let { root.put("shared", it) }
    return root.toString()
  }

  // Missing, JSON-null and empty strings all map to null.
  private fun optStringOrNull(o: JSONObject, key: String): String? =
    if (o.has(key) && !o.isNull(key)) o.optString(key).takeIf { it.isNotEmpty() } else null

  /**
   * `optDouble` returns NaN for a non-numeric value, so the NaN check maps, for example, `"lat":
   * "abc"` to null.
   */
  private fun optDoubleOrNull(o: JSONObject, key: String): Double? =
    if (o.has(key) && !o.isNull(key)) o.optDouble(key).takeIf { !it.isNaN() } else null
}
