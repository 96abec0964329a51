package com.example.budgetwidget

import android.graphics.Bitmap

/**
 * Renders the widget's budget chart to a Bitmap: one row per category with its name,
 * the spent / budgeted amounts and a rounded progress bar colored by status.
 */
object BudgetChartRenderer {

    fun render(
        items: List<BudgetItem>,
        widthPx: Int,
        heightPx: Int,
        textScale: Float = 1f
    ): Bitmap {
        // Bitmap.createBitmap throws when either dimension is zero or negative, so callers must
        // pass a measured, positive widget size.
        val bitmap = android.graphics.Bitmap.createBitmap(widthPx, heightPx, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)

        // Each row gets an equal vertical band: category label + amounts above a thin
        // progress bar. Text sizes follow the row height, so they shrink when there are
        // many categories.
        val rowHeight = heightPx.toFloat() / items.size.coerceAtLeast(1)

        val labelPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#1C1C1E")
            // With 4 items in a 400 px tall bitmap, rowHeight is 100, so labels are 34 px at
            // MEDIUM and 51 px at EXTRA_LARGE.
            textSize = rowHeight * 0.34f * textScale
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val amountPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#6B6B70")
            textSize = rowHeight * 0.28f * textScale
            // Right alignment anchors the amount text at its end, so drawing at barRight keeps it
            // flush with the right edge.
            textAlign = android.graphics.Paint.Align.RIGHT
        }
        val barBackgroundPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#E5E5EA")
        }
        val barPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)

        val barLeft = 0f
        val barRight = widthPx.toFloat()
        val barHeight = rowHeight * 0.34f
        // Half the bar height as the radius gives fully rounded pill-shaped ends.
        val barCornerRadius = barHeight / 2f

        items.forEachIndexed { index, item ->
            val rowTop = index * rowHeight
            val labelY = rowTop + rowHeight * 0.30f
            // The label baseline sits at 30% of the row and the bar spans 42% to 76%, leaving the
            // rest of the band as spacing.
            val barTop = rowTop + rowHeight * 0.42f
            val barBottom = barTop + barHeight

            // Category name on the left
            canvas.drawText(item.category, barLeft, labelY, labelPaint)

            // Amounts on the right
            val amountText = "$" + String.format("%.0f", item.spent) +
                " / $" + String.format("%.0f", item.budgeted)
            // Long category names and amounts are not measured, so they can overlap on narrow
            // widths.
            canvas.drawText(amountText, barRight, labelY, amountPaint)

            // Background track
            val trackRect = android.graphics.RectF(barLeft, barTop, barRight, barBottom)
            canvas.drawRoundRect(trackRect, barCornerRadius, barCornerRadius, barBackgroundPaint)

            // Filled portion, capped at 100% visually
            val fraction = item.percentSpent.coerceIn(0f, 1f)
            barPaint.color = BudgetColors.forPercent(item.percentSpent)
            val fillWidth = (barRight - barLeft) * fraction
            // A zero-width round rect is skipped to avoid drawing a stray dot for unspent
            // categories.
            if (fillWidth > 0f) {
                val fillRect = android.graphics.RectF(barLeft, barTop, barLeft + fillWidth, barBottom)
                canvas.drawRoundRect(fillRect, barCornerRadius, barCornerRadius, barPaint)
            }
        }

        return bitmap
    }
}
