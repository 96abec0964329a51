/*
 * Fetches the current month's budgets from an HTTP JSON API and maps each entry to a BudgetItem.
 * fetchBudgetData reads a token from BudgetPreferences, builds a month date-range URL, runs a
 * blocking OkHttp call on the IO dispatcher and parses data[i].attributes. A non-success status or
 * a missing body gives an empty list, while network errors and a response without a data array
 * throw.
 */
package com.example.budgetwidget

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

object BudgetRepository {

    suspend fun fetchBudgetData(context: Context): List<BudgetItem> = withContext(kotlinx.coroutines.Dispatchers.IO) {
        val apiToken = BudgetPreferences.getApiToken(context) 

        delay(150)

        // Calculate the first and last day of the current month
        val today = java.time.LocalDate.now()
        val startOfMonth = today.withDayOfMonth(1)
        // lengthOfMonth gives the last day, so a 30-day month queries days 1 through 30, both
        // formatted as yyyy-MM-dd by ISO_DATE.
        val endOfMonth = today.withDayOfMonth(today.lengthOfMonth())
        val formatter = java.time.format.DateTimeFormatter.ISO_DATE
        // The server's base address comes from the JVM property budget.api.url when it is set.
        val baseUrl = System.getProperty("budget.api.url", "https://budget.example")
        val apiUrl = "$baseUrl/api/v1/budgets?start=${formatter.format(startOfMonth)}&end=${formatter.format(endOfMonth)}"
        return@withContext withContext(kotlinx.coroutines.Dispatchers.IO) {
            val client = okhttp3.OkHttpClient()
            val request = okhttp3.Request.Builder()
                .url(apiUrl)
                .addHeader("Authorization", "Bearer $apiToken")
                .addHeader("Accept", "application/json")
                .build()

            // use closes the response even when the lambda returns early with the parsed items.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A null body skips parsing and falls through to the empty list below.
                    response.body?.string()?.let { responseBody ->
                        val json = org.json.JSONObject(responseBody)
                        val items = mutableListOf<BudgetItem>()
                        val dataArray = json.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val attributes = dataArray.getJSONObject(i).getJSONObject("attributes")
                            val name = attributes.getString("name")
                            val budgeted = attributes.optString("auto_budget_amount", "0.0").toDoubleOrNull() ?: 0.0
                            // Parse spent from attributes.spent[0].sum
                            val spentArray = attributes.optJSONArray("spent")
                            // Only the first spent entry is read, and any missing level along the
                            // path yields 0.0.
                            val spentSum = spentArray?.optJSONObject(0)?.optString("sum")?.toDoubleOrNull() ?: 0.0
                            // A sum of -42.5 becomes 42.5.
                            val spent = kotlin.math.abs(spentSum) // Absolute value
                            items.add(BudgetItem(name, budgeted, spent))
                        }
                        return@withContext items
                    }
                }
            }
            // Reached for a non-2xx status or a null body.
            return@withContext emptyList()
        }
    }

    private fun sampleBudgetData(): List<BudgetItem> {
        return listOf(
            BudgetItem("Rent", budgeted = 1800.0, spent = 1800.0),
            BudgetItem("Groceries", budgeted = 600.0, spent = 512.30),
            BudgetItem("Dining Out", budgeted = 250.0, spent = 318.75),
            BudgetItem("Transport", budgeted = 180.0, spent = 96.40),
            BudgetItem("Utilities", budgeted = 220.0, spent = 205.10),
            BudgetItem("Entertainment", budgeted = 150.0, spent = 174.20),
            BudgetItem("Savings", budgeted = 500.0, spent = 500.0),
        )
    }

    // Expects a JSON array like:
    // [{"category":"Rent","budgeted":1800.0,"spent":1800.0}, ...]
    private fun parseBudgetJson(json: String): List<BudgetItem> {

        // getString and getDouble throw JSONException when a key is absent, and the result keeps
        // the array's order.
        val array = JSONArray(json)

        return (0 until array.length()).map { i ->

            val obj = array.getJSONObject(i)

            BudgetItem(
                category = obj.getString("category"),
                budgeted = obj.getDouble("budgeted"),
                spent = obj.getDouble("spent")
            )
        }
    }
}
