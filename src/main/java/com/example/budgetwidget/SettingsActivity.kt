/*
 * Shows the stored API token, chart text size and refresh interval in editable views, loaded from
 * BudgetPreferences. On save, it writes all three back, broadcasts an update to any placed
 * BudgetWidgetProvider widgets, and closes the screen.
 */
package com.example.budgetwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * In-app settings screen:
 *  - API token (with show/hide toggle)
 *  - Default chart text size applied to every widget
 *  - Widget refresh interval
 *
 * Saving triggers an immediate widget redraw.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val tokenField = findViewById<EditText>(R.id.settings_api_token)
        val showToken = findViewById<CheckBox>(R.id.settings_show_token)
        val textSizeGroup = findViewById<RadioGroup>(R.id.settings_text_size_group)
        val refreshField = findViewById<EditText>(R.id.settings_refresh_interval)
        val saveButton = findViewById<Button>(R.id.settings_save)

        tokenField.setText(BudgetPreferences.getApiToken(this))
        refreshField.setText(BudgetPreferences.getRefreshInterval(this).toString())

        showToken.setOnCheckedChangeListener { _, isChecked ->
            tokenField.inputType = if (isChecked) {
                InputType.TYPE_CLASS_TEXT
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType can reset the cursor, so the caret is put back after the last
            // character of the token.
            tokenField.setSelection(tokenField.text.length)
        }

        val radioIdForSize = mapOf(
            BudgetPreferences.TextSize.SMALL to R.id.text_size_small,
            BudgetPreferences.TextSize.MEDIUM to R.id.text_size_medium,
            BudgetPreferences.TextSize.LARGE to R.id.text_size_large,
            BudgetPreferences.TextSize.EXTRA_LARGE to R.id.text_size_extra_large,
        )
        // getValue throws NoSuchElementException if the stored size has no entry in
        // radioIdForSize.
        textSizeGroup.check(radioIdForSize.getValue(BudgetPreferences.getTextSize(this)))

        saveButton.setOnClickListener {
            BudgetPreferences.setApiToken(this, tokenField.text.toString())

            // The radio ID is mapped back to its size by reverse lookup. If no button is checked,
            // checkedRadioButtonId is -1, no entry matches, and first throws.
            val selectedSize = radioIdForSize.entries
                .first { it.value == textSizeGroup.checkedRadioButtonId }
                .key
            BudgetPreferences.setTextSize(this, selectedSize)

            // Empty or non-numeric input such as "abc" falls back to 1. Any parsable integer, such
            // as "6" or "-2", is stored unchanged.
            val hours = refreshField.text.toString().toIntOrNull() ?: 1
            BudgetPreferences.setRefreshInterval(this, hours)

            // Re-render every placed widget so the new settings are visible instantly.
            refreshWidgets()
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun refreshWidgets() {
        val manager = AppWidgetManager.getInstance(this)
        val ids = manager.getAppWidgetIds(
            ComponentName(this, BudgetWidgetProvider::class.java)
        )
        // With no widgets placed, no broadcast is sent.
        if (ids.isNotEmpty()) {
            val intent = Intent(this, BudgetWidgetProvider::class.java).apply {
                // The explicit intent reaches the provider with the same action and ID extra that
                // a system-driven update carries, so it runs its normal update path for those IDs.
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            sendBroadcast(intent)
        }
    }
}
