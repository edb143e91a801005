/*
 * Holds process-wide DNS monitor state as StateFlows that UI and service code can observe, backed
 * by SharedPreferences for the flags and the custom domain list, and by a JSON-lines file in
 * filesDir for the event log. The flows start empty or false and only reflect stored values after
 * load or loadPrefs runs. Each setter writes preferences asynchronously with apply and then
 * updates its flow. Custom domains are normalized, matched case-insensitively and capped at
 * MAX_DOMAINS, while events are kept in memory up to MAX_EVENTS and also appended to the file.
 */
package com.taltevo.guard.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_CUSTOM_DOMAINS = 3

object DnsMonitorStore {

    private const val PREFS = "dns_monitor_prefs"
    private const val KEY_ACTIVE = "dns_monitor_active"
    private const val KEY_BLOCK_INSTAGRAM = "block_instagram"
    private const val KEY_CUSTOM_DOMAINS_JSON = "custom_domains_json"

    private const val FILE_NAME = "dns_monitor_log.jsonl"
    /**
     * Cap enforced when adding, parsing and saving custom domains.
     */
    private const val MAX_DOMAINS = 3
    /**
     * Limits only the in-memory list; the log file is never trimmed here.
     */
    private const val MAX_EVENTS = 200

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active

    private val _blockInstagram = MutableStateFlow(false)
    val blockInstagram: StateFlow<Boolean> = _blockInstagram

    private val _customDomains = MutableStateFlow<List<DomainRule>>(emptyList())
    val customDomains: StateFlow<List<DomainRule>> = _customDomains

    private val _events = MutableStateFlow<List<DnsEvent>>(emptyList())
    val events: StateFlow<List<DnsEvent>> = _events

    /**
     * Restores the active flag and then the blocking settings, so call it once before reading any
     * flow.
     */
    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _active.value = prefs.getBoolean(KEY_ACTIVE, false)
        loadPrefs(context)
    }

    /**
     * Refreshes the Instagram flag and the domain list but leaves active untouched.
     */
    fun loadPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _blockInstagram.value = prefs.getBoolean(KEY_BLOCK_INSTAGRAM, false)
        // A missing key or a null value both fall back to an empty JSON array.
        val json = prefs.getString(KEY_CUSTOM_DOMAINS_JSON, "[]") ?: "[]"
        _customDomains.value = parseDomains(json)
    }

    fun setActive(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_ACTIVE, enabled).apply()
        _active.value = enabled
    }

    fun setBlockInstagram(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_BLOCK_INSTAGRAM, enabled).apply()
        _blockInstagram.value = enabled
    }

    fun addCustomDomain(context: Context, domain: String): Boolean {
        val cleaned = normalizeDomain(domain)
        if (cleaned.isBlank()) return false
        val cur = _customDomains.value.toMutableList()
        // An existing match counts as success and nothing is written.
        if (cur.any { it.domain.equals(cleaned, ignoreCase = true) }) return true
        if (cur.size >= MAX_DOMAINS) return false
        cur.add(DomainRule(domain = cleaned, enabled = true, paused = false, isDefault = false))
        saveDomains(context, cur)
        _customDomains.value = cur
        return true
    }

    /**
     * Works as an upsert: an unknown domain is added with the given flag when there is room,
     * otherwise the call does nothing.
     */
    fun setCustomDomainEnabled(context: Context, domain: String, enabled: Boolean) {
        val cleaned = normalizeDomain(domain)
        val cur = _customDomains.value.toMutableList()
        val idx = cur.indexOfFirst { it.domain.equals(cleaned, ignoreCase = true) }
        if (idx >= 0) {
            cur[idx] = cur[idx].copy(enabled = enabled)
            saveDomains(context, cur)
            _customDomains.value = cur
        } else if (cur.size < MAX_DOMAINS) {
            cur.add(DomainRule(domain = cleaned, enabled = enabled, paused = false, isDefault = false))
            saveDomains(context, cur)
            _customDomains.value = cur
        }
    }

    /**
     * Only updates an existing entry; unknown domains are ignored.
     */
    fun setCustomDomainPaused(context: Context, domain: String, paused: Boolean) {
        val cleaned = normalizeDomain(domain)
        val cur = _customDomains.value.toMutableList()
        val idx = cur.indexOfFirst { it.domain.equals(cleaned, ignoreCase = true) }
        if (idx >= 0) {
            cur[idx] = cur[idx].copy(paused = paused)
            saveDomains(context, cur)
            _customDomains.value = cur
        }
    }

    fun removeCustomDomain(context: Context, domain: String) {
        val cleaned = normalizeDomain(domain)
        val cur = _customDomains.value.toMutableList()
        cur.removeAll { it.domain.equals(cleaned, ignoreCase = true) }
        // Preferences are rewritten even when no entry matched.
        saveDomains(context, cur)
        _customDomains.value = cur
    }

    fun toggleCustomDomain(context: Context, domain: String, enabled: Boolean) {
        setCustomDomainEnabled(context, domain, enabled)
    }

    /**
     * The lock makes the read-append-trim of _events atomic, so concurrent callers cannot drop
     * each other's events, and it keeps file lines in call order; with 200 events held, adding one
     * drops the oldest.
     */
    @Synchronized
    fun add(context: Context, event: DnsEvent) {
        val cur = _events.value
        val next = (cur + event).takeLast(MAX_EVENTS)
        _events.value = next

        // Every event is also appended to the log file
        appendLog(context, event)
    }

    private fun appendLog(context: Context, event: DnsEvent) {
        try {
            val file = File(context.filesDir, FILE_NAME)
            val o = JSONObject()
            // Timestamp and reason are each written under two keys, so readers looking for either
            // name find a value.
            o.put("ts", event.tsMillis)
            o.put("tsMillis", event.tsMillis)
            o.put("domain", event.domain)
            o.put("blocked", event.blocked)
            o.put("rule", event.reason)
            o.put("reason", event.reason)

            // One compact JSON object per line; the file is opened and closed on every call.
            file.appendText(o.toString() + "\n", Charsets.UTF_8)
        } catch (_: Exception) {
            // Logging failures are ignored
        }
    }

    /**
     * Returns raw JSON lines, oldest first; the whole file is read before the last maxLines are
     * kept, and any read error yields an empty list.
     */
    fun readRecent(context: Context, maxLines: Int = 200): List<String> {
        return try {
            val file = File(context.filesDir, FILE_NAME)
            if (!file.exists()) return emptyList()
            file.readLines(Charsets.UTF_8).takeLast(maxLines)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun clearLog(context: Context) {
        try {
            val file = File(context.filesDir, FILE_NAME)
            // Truncates rather than deletes the file and leaves the in-memory events as they are.
            if (file.exists()) file.writeText("", Charsets.UTF_8)
        } catch (_: Exception) {
            // Failures while clearing the log are ignored
        }
    }

    /**
     * Accepts both object entries and plain strings; any parse error discards the whole list
     * rather than part of it.
     */
    private fun parseDomains(json: String): List<DomainRule> {
        return try {
            val arr = JSONArray(json)
            val out = mutableListOf<DomainRule>()

            for (i in 0 until arr.length()) {
                val item = arr.opt(i)

                when (item) {
                    is JSONObject -> {
                        // Object form: {"domain":"...", "enabled": true/false, "paused": true/false}
                        val domain = normalizeDomain(item.optString("domain"))
                        if (domain.isNotBlank()) {
                            // Object entries missing a flag default to enabled and not paused.
                            val enabled = item.optBoolean("enabled", true)
                            val paused = item.optBoolean("paused", false)
                            out.add(DomainRule(domain = domain, enabled = enabled, paused = paused, isDefault = false))
                        }
                    }
                    is String -> {
                        // Plain string form: ["domain.com", ...]
                        val domain = normalizeDomain(item)
                        if (domain.isNotBlank()) {
                            out.add(DomainRule(domain = domain, enabled = true, paused = false, isDefault = false))
                        }
                    }
                    else -> {
                        // Fallback
                        val domain = normalizeDomain(arr.optString(i))
                        if (domain.isNotBlank()) {
                            out.add(DomainRule(domain = domain, enabled = true, paused = false, isDefault = false))
                        }
                    }
                }
            }

            // Duplicates keep their first occurrence before the cap, so
            // ["a.com","A.com","b.com","c.com","d.com"] yields a.com, b.com, c.com.
            out.distinctBy { it.domain.lowercase() }.take(MAX_DOMAINS)
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveDomains(context: Context, domains: List<DomainRule>) {
        val arr = JSONArray()
        // Dedupes and caps again before writing, so stored JSON never exceeds MAX_DOMAINS distinct
        // domains.
        domains.distinctBy { it.domain.lowercase() }.take(MAX_DOMAINS).forEach {
            val obj = JSONObject()
            obj.put("domain", it.domain)
            obj.put("enabled", it.enabled)
            obj.put("paused", it.paused)
            arr.put(obj)
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CUSTOM_DOMAINS_JSON, arr.toString()).apply()
    }

    /**
     * Unlike the Context overload, this one does not dedupe and sets the flow itself to the capped
     * list.
     */
    private fun saveDomains(sharedPrefs: SharedPreferences, domains: List<DomainRule>) {
        val arr = JSONArray()
        domains.take(MAX_DOMAINS).forEach {
            val obj = JSONObject()
            obj.put("domain", it.domain)
            obj.put("enabled", it.enabled)
            obj.put("paused", it.paused)
            arr.put(obj)
        }
        sharedPrefs.edit().putString(KEY_CUSTOM_DOMAINS_JSON, arr.toString()).apply()
        _customDomains.value = domains.take(MAX_DOMAINS)
    }

    private fun normalizeDomain(input: String): String {
        var s = input.trim().lowercase()
        s = s.removePrefix("https://").removePrefix("http://")
        s = s.substringBefore("/").substringBefore(":")
        // Leading and trailing dots are stripped so "example.com." matches "example.com".
        s = s.trim('.')
        return s
    }
}
