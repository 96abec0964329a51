/*
 * Opens SettingsActivity with Robolectric and works its controls like a user. It checks the
 * defaults shown when nothing is stored, and that save stores the trimmed token, text size and
 * interval in BudgetPreferences. Save must also send one update broadcast naming the bound
 * widgets, show the saved toast and finish the screen. A non-numeric interval must be saved as one
 * hour.
 */
package com.example.budgetwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun saveStoresSettingsRedrawsWidgetsAndCloses() {
        // Widget 3, bound here, is the one the save's update broadcast must name.
        shadowOf(AppWidgetManager.getInstance(context))
            .bindAppWidgetId(3, ComponentName(context, BudgetWidgetProvider::class.java))
        val activity = open()
        val token = activity.findViewById<EditText>(R.id.settings_api_token)
        // With nothing stored yet, the screen shows an empty token, medium text size and an
        // interval of 1.
        assertEquals("", token.text.toString())
        assertEquals(R.id.text_size_medium, activity.findViewById<RadioGroup>(R.id.settings_text_size_group).checkedRadioButtonId)
        assertEquals("1", activity.findViewById<EditText>(R.id.settings_refresh_interval).text.toString())

        token.setText("  my-token ")
        activity.findViewById<CheckBox>(R.id.settings_show_token).isChecked = true
        // Showing the token makes the field plain text, with no variation flags such as password.
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT, token.inputType)
        activity.findViewById<RadioGroup>(R.id.settings_text_size_group).check(R.id.text_size_extra_large)
        activity.findViewById<EditText>(R.id.settings_refresh_interval).setText("6")
        activity.findViewById<Button>(R.id.settings_save).performClick()

        // The spaces around "  my-token " are cut before saving.
        assertEquals("my-token", BudgetPreferences.getApiToken(context))
        assertEquals(BudgetPreferences.TextSize.EXTRA_LARGE, BudgetPreferences.getTextSize(context))
        assertEquals(6, BudgetPreferences.getRefreshInterval(context))
        val redraw = shadowOf(context).broadcastIntents.single()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, redraw.action)
        assertEquals(listOf(3), redraw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.toList())
        assertEquals(context.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nonNumericIntervalSavesOneHour() {
        // Storing 12 first makes the 1 read back come from the save, not from a default.
        BudgetPreferences.setRefreshInterval(context, 12)
        val activity = open()
        activity.findViewById<EditText>(R.id.settings_refresh_interval).setText("soon")
        activity.findViewById<Button>(R.id.settings_save).performClick()

        assertEquals(1, BudgetPreferences.getRefreshInterval(context))
        // With no widget bound, save sends no update broadcast.
        assertTrue(shadowOf(context).broadcastIntents.isEmpty())
    }
}
