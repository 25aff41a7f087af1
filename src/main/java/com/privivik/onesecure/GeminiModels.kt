/*
 * Translates a typed camera or recorder model string into the app's own brand model code. The
 * input is first normalized by uppercasing it and removing spaces. If it already carries one of
 * the brand prefixes, it is returned unchanged. Otherwise it is matched by prefix against the
 * conversion table, trying longer keys first so the most specific entry wins. Empty or unmatched
 * input gives null.
 */
package com.privivik.onesecure

/**
 * Hikvision → Level One model translator.
 *
 * Level One's own models (FCS-/NVR-/CAS-/WCS-) are shown as-is, never
 * re-mapped; other models are looked up in the supported conversion map.
 */
object GeminiModels {

    // Hikvision model prefix → Level One equivalent.
    private val MAP: Map<String, String> = mapOf(
        // IP recorders
        "DS-7732NXI-K4/16P" to "NVR-0411",
        "DS-7732NI-E4/16P" to "NVR-0437",

        "DS-7604NI-K1/4P" to "NVR-0504",
        "DS-7608NI-K2/8P" to "NVR-0508",

        "DS-9632NI-I8" to "NVR-0732",

        "DS-7716NI-I4" to "NVR-1316",
        "DS-7732NI-I4" to "NVR-1332",

        // IP cameras
        "DS-2CD2520F" to "FCS-3073",
        "DS-2CD2120F-IS" to "FCS-3084",
        "DS-2CD2742FWD-IS" to "FCS-3085",
        "DS-2CD2142FWD-IS" to "FCS-3086",
        "DS-2CD2152F-IS" to "FCS-3087",
        "DS-2CD4585F-IZ" to "FCS-3088",
        "DS-2CD2155FWD-IS" to "FCS-3090",
        "DS-2CD2185FWD-IS" to "FCS-3096",
        "DS-2CD2755FWD-IZS" to "FCS-3097",
        "DS-2CD2785FWD-IZS" to "FCS-3098",

        "DS-2CD2125FHWD-IS" to "FCS-3201",

        "DS-2DE4220IW-DE" to "FCS-4051",

        "DS-2CD2F42FWD-IWS" to "FCS-4103",

        "DS-2CD2725FHWD-IZS" to "FCS-4203",
        "DS-2CD2725FWD-IZS" to "FCS-4203",
        "DS-2CD2742FWD-IZS" to "FCS-4204",

        "DS-2DE4A204IW-DE" to "FCS-4303",

        "DS-2CD2020F-I" to "FCS-5058",
        "DS-2CD2622FWD-IS" to "FCS-5059",
        "DS-2CD2622FWD-IZS" to "FCS-5060",
        "DS-2CD2042WD-I" to "FCS-5067",
        "DS-2CD2652F-IS" to "FCS-5068",

        "DS-2CD2T55FWD-I5" to "FCS-5092",
        "DS-2CD2T85FWD-I5" to "FCS-5093",

        "DS-2CD2655FWD-IZS" to "FCS-5094",
        "DS-2CD2685FWD-IZS" to "FCS-5095",
        "DS-2CD2625FHWD-IZS" to "FCS-5096",
        "DS-2CD2025FWD-I" to "FCS-5097",

        "DS-2CD2435FWD-IW" to "WCS-0033",
        "DS-2CD2455FWD-IW" to "WCS-0053",
    )

    /**
     * Sorting by length means that if one key is a prefix of another, the longer key is tried
     * first. Keys of equal length keep map order, because the sort is stable.
     */
    private val KEYS = MAP.keys.sortedByDescending { it.length } // longest prefix first
    // Level One's own brand prefixes.
    private val LEVELONE = listOf("FCS-", "NVR-", "WCS-", "CAS-")

    /**
     * Only spaces are stripped, so "ds-2cd 2520f" becomes "DS-2CD2520F", while tabs or other
     * whitespace stay in place.
     */
    private fun norm(s: String) = s.uppercase().replace(" ", "")

    /** Level One equivalent for a Hikvision model, or null if unknown.
     *  If the input is already a Level One-brand model (FCS-/NVR-/WCS-/CAS-),
     *  it is returned as typed (trimmed); otherwise only the map applies. */
    fun levelOne(hikModel: String): String? {
        val m = norm(hikModel)
        // Input made only of spaces normalizes to empty and returns null here.
        if (m.isEmpty()) return null
        // The prefix test uses the normalized text, so "fcs-3073" matches, but the caller's
        // original text is returned trimmed with its case kept.
        if (LEVELONE.any { m.startsWith(it) }) return hikModel.trim()
        // Matching is by prefix, so a longer variant such as "DS-2CD2520F-W" still resolves
        // through the "DS-2CD2520F" key to "FCS-3073".
        val k = KEYS.firstOrNull { m.startsWith(norm(it)) } ?: return null
        return MAP[k]
    }
}
