/*
 * Shows the widget's budget totals full-size, with a color-tinted bar and a chart bitmap, and
 * prompts any placed widgets to refresh. The data load runs in lifecycleScope, so it is dropped if
 * the activity is destroyed first. The widget broadcast is sent from onCreate whether or not the
 * fetch succeeds.
 */
package com.example.budgetwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val titleText: TextView       = findViewById(R.id.main_title)
        val totalText: TextView       = findViewById(R.id.main_total)
        val percentText: TextView     = findViewById(R.id.main_percent)
        val progressBar: ProgressBar  = findViewById(R.id.main_progress)
        val chartImage: ImageView     = findViewById(R.id.main_chart)
        val settingsButton: Button    = findViewById(R.id.main_settings_button)

        settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        lifecycleScope.launch {
            // Offline or a malformed answer leaves the screen as it was.
            val data = try { BudgetRepository.fetchBudgetData(this@MainActivity) } catch (e: Exception) { return@launch }
            val totalBudgeted = data.sumOf { it.budgeted }
            val totalSpent    = data.sumOf { it.spent }
            val overallRatio  = if (totalBudgeted > 0) totalSpent / totalBudgeted else 0.0

            // Header stats
            titleText.text   = getString(R.string.widget_title)
            totalText.text   = "$${String.format("%.2f", totalSpent)} / $${String.format("%.2f", totalBudgeted)}"
            // Unclamped, unlike the bar below: 0.857 truncates to 85, and overspending shows
            // values above 100.
            percentText.text = "${(overallRatio * 100).toInt()}% of budget used"

            // Horizontal progress bar (determinate, color-coded)
            progressBar.max      = 100
            progressBar.progress = (overallRatio * 100).toInt().coerceIn(0, 100)
            // The tint uses the unclamped ratio as a Float, so BudgetColors receives values such
            // as 1.2 when spending exceeds the budget.
            progressBar.progressTintList = ColorStateList.valueOf(
                BudgetColors.forPercent(overallRatio.toFloat())
            )

            // Bar chart bitmap scaled by the user's text size preference
            val textScale = BudgetPreferences.getTextSize(this@MainActivity).scale
            // Screen width less 40dp: 1080 px at density 2.75 gives 1080 − 110 = 970 px.
            val chartWidth  = resources.displayMetrics.widthPixels - (40 * resources.displayMetrics.density).toInt()
            // About 33dp per row: 6 rows at density 3 give 6 × 100 × 3 / 3 = 600 px. With no rows
            // this is 0, and the floor of 300 below applies.
            val chartHeight = (data.size * 100 * resources.displayMetrics.density / 3).toInt()
            val bitmap = BudgetChartRenderer.render(
                data,
                chartWidth.coerceAtLeast(600),
                chartHeight.coerceAtLeast(300),
                textScale
            )
            chartImage.setImageBitmap(bitmap)
        }

        // Refresh any placed widgets
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, BudgetWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
        if (widgetIds.isNotEmpty()) {
            val intent = Intent(this, BudgetWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
            }
            // Addressed explicitly, so it reaches BudgetWidgetProvider.onUpdate, which redraws
            // each widget and re-arms the refresh alarm.
            sendBroadcast(intent)
        }
    }
}
