package com.example.budgetwidget

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores user-configurable settings for the widget (API token, text size, refresh
 * interval) in SharedPreferences, which persists across app restarts.
 */
object BudgetPreferences {

    private const val PREFS_NAME = "budget_widget_prefs"
    private const val KEY_API_TOKEN = "api_token"
    private const val KEY_TEXT_SCALE = "text_scale"
    private const val KEY_REFRESH_INTERVAL = "refresh_interval"

    /**
     * Preset size options for the widget's text. A scale (multiplier), not literal
     * pixel sizes, so every element inside the widget (category names, amounts) grows
     * together proportionally from one consistent base size.
     */
    enum class TextSize(val label: String, val scale: Float) {
        SMALL("Small", 0.8f),
        MEDIUM("Medium", 1.0f),
        LARGE("Large", 1.25f),
        EXTRA_LARGE("Extra large", 1.5f);

        companion object {
            /** Finds which option a stored scale value corresponds to, defaulting to medium. */
            fun fromScale(scale: Float): TextSize =
                entries.minByOrNull { kotlin.math.abs(it.scale - scale) } ?: MEDIUM
        }
    }

    fun getApiToken(context: Context): String {
        return prefs(context).getString(KEY_API_TOKEN, "") ?: ""
    }

    fun setApiToken(context: Context, token: String) {
        // Tokens are stored trimmed, so pasted whitespace or newlines never reach requests.
        prefs(context).edit().putString(KEY_API_TOKEN, token.trim()).apply()
    }

    fun getTextSize(context: Context): TextSize {
        // Only the scale is persisted, not the enum name, so renaming an entry keeps existing
        // settings valid.
        val stored = prefs(context).getFloat(KEY_TEXT_SCALE, TextSize.MEDIUM.scale)
        return TextSize.fromScale(stored)
    }

    fun setTextSize(context: Context, size: TextSize) {
        prefs(context).edit().putFloat(KEY_TEXT_SCALE, size.scale).apply()
    }

    /**
     * How often (in hours) the widget auto-refreshes in the background.
     */
    fun getRefreshInterval(context: Context): Int {
        // Defaults to 1 hour when nothing is stored; the setter stores whatever value it is given
        // without range checks.
        return prefs(context).getInt(KEY_REFRESH_INTERVAL, 1)
    }

    fun setRefreshInterval(context: Context, hours: Int) {
        // apply() writes asynchronously, so a read right after may be served from the in-memory
        // copy before the disk write finishes.
        prefs(context).edit().putInt(KEY_REFRESH_INTERVAL, hours).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
