/*
 * Decodes a config JSON object into an AppConfig tree by hand with org.json, and separately
 * flattens any payload into plain Maps, Lists and primitives. The nullable helpers keep absent and
 * JSON-null keys as null instead of defaulting them. List fields fall back to empty lists, and
 * counts inside nested models fall back to -1. A missing nested object becomes null, except that
 * monetization falls back to MonetizationModel() and remotePlacements falls back to
 * RemotePlacement.offlineDefaultList().
 */
package com.quanorex.FennoDorAndroid.monetization

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON → [AppConfig] decoding for the cache / Cloudflare backup layer
 * ([ConfigBackupSource]). It parses the raw AppConfig JSON.
 */
internal object ConfigJson {

    /** Recursively converts org.json types to plain Java types (Map / List /
     *  primitives / null). */
    @Throws(JSONException::class)
    private fun anyValue(value: Any?): Any? = when (value) {
        // JSON null becomes Kotlin null, so toMap output holds no JSONObject.NULL sentinels;
        // associateWith keeps the order given by keys().
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { anyValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { anyValue(value.get(it)) }
        else -> value  // String / Boolean / Number pass through
    }

    /**
     * An empty string also counts as null, so "" and a missing key read the same; optString
     * stringifies other types, so 5 becomes "5".
     */
    private fun JSONObject.stringOrNull(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

    /**
     * optInt coerces the value, so 3.9 gives 3 and "7" gives 7, but a non-numeric string gives 0
     * rather than null.
     */
    private fun JSONObject.intOrNull(key: String): Int? =
        if (!has(key) || isNull(key)) null else optInt(key)

    /** Absent/null stays null rather than becoming `false`. */
    private fun JSONObject.boolOrNull(key: String): Boolean? =
        if (!has(key) || isNull(key)) null else optBoolean(key)

    /**
     * Yields an empty list when the key is missing or is not an array; elements are stringified
     * and empty ones dropped, so ["a", "", 2] gives [a, 2].
     */
    private fun JSONObject.stringList(key: String): List<String> =
        optJSONArray(key)?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
        }.orEmpty()

    /**
     * Elements that are not objects are skipped rather than failing, so [{...}, 5] yields one
     * object.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    /**
     * A missing prob becomes -1, which keeps it distinct from an explicit 0.
     */
    private fun limitType(json: JSONObject) = LimitType(
        name = json.optString("name", ""),
        defaultType = json.optString("defaultType", ""),
        useDefault = json.optBoolean("useDefault", false),
        activeTypes = json.optJSONArray("activeTypes")?.objects()?.map { a ->
            ActiveTypeModel(
                name = a.optString("name", ""),
                prob = a.intOrNull("prob") ?: -1
            )
        }.orEmpty()
    )

    /**
     * An isAppFree or paywallMethod value that is not an object is treated as absent and becomes
     * null.
     */
    private fun monetization(json: JSONObject) = MonetizationModel(
        isAppFree = json.optJSONObject("isAppFree")?.let(::limitType),
        paywallMethod = json.optJSONObject("paywallMethod")?.let(::limitType),
        additionalTests = json.optJSONArray("additionalTests")?.objects()?.map(::limitType).orEmpty()
    )

    /** Parses the raw AppConfig JSON. */
    fun parse(json: JSONObject) = AppConfig(
        monetization = json.optJSONObject("monetization")?.let(::monetization)
            ?: MonetizationModel(),
        ratingsReviewsConfig = json.optJSONObject("ratingsReviewsConfig")?.let { rr ->
            RatingsReviewConfig(
                reviewMethod = rr.stringOrNull("reviewMethod"),
                leaveReviewMultiple = rr.intOrNull("leaveReviewMultiple"),
                ratingMultiple = rr.intOrNull("ratingMultiple"),
                activePlacements = rr.stringList("activePlacements"),
                resetReviewAfterDays = rr.intOrNull("resetReviewAfterDays")
            )
        },
        hideTestLabels = json.boolOrNull("hideTestLabels"),
        oldUsersDate = json.stringOrNull("oldUsersDate"),
        oldUserMonetizationPercentage = json.intOrNull("oldUserMonetizationPercentage"),
        newUserMonetizationPercentage = json.intOrNull("newUserMonetizationPercentage"),
        skipSuperwall = json.boolOrNull("skipSuperwall"),
        supportConfig = json.optJSONObject("supportConfig")?.let { sc ->
            SupportConfig(
                zendeskAppName = sc.stringOrNull("zendeskAppName"),
                zendeskEnabled = sc.boolOrNull("zendeskEnabled")
            )
        },
        // Falls back to the offline placements when the array is absent.
        remotePlacements = json.optJSONArray("remotePlacements")?.objects()?.map { r ->
            RemotePlacement(
                name = r.optString("name", ""),
                enabled = r.optBoolean("enabled", false),
                count = r.intOrNull("count") ?: -1
            )
        } ?: RemotePlacement.offlineDefaultList(),
        purchaseIdentifiers = json.stringList("purchaseIdentifiers"),
        kochavaGUID = json.stringOrNull("kochavaGUID")
    )

    /** Converts the whole payload to a map of plain values. */
    @Throws(JSONException::class)
    fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { anyValue(json.get(it)) }
}
