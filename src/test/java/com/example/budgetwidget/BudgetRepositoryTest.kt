/*
 * Checks BudgetRepository.fetchBudgetData against a BudgetServer on 127.0.0.1. The request must
 * ask for the current calendar month and carry the stored token as a bearer header. Each budget
 * must become a BudgetItem, and a rejected request must give an empty list.
 */
package com.example.budgetwidget

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BudgetRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = BudgetServer()

    @After
    fun tearDown() = server.close()

    @Test
    fun fetchSendsTheMonthAndTokenAndReadsEachBudget() {
        // The stored token has spaces and a newline around it, and the header checked below
        // expects them gone.
        BudgetPreferences.setApiToken(context, "  secret-token \n")
        server.answer(
            Triple("Rent", "1800.00", "-1800.00"),
            Triple("Groceries", "600.00", "512.30"),
            Triple("Savings", "500", null),
        )

        val items = runBlocking { BudgetRepository.fetchBudgetData(context) }

        val request = server.server.takeRequest()
        val today = LocalDate.now()
        assertEquals(
            "/api/v1/budgets?start=${today.withDayOfMonth(1)}&end=${today.withDayOfMonth(today.lengthOfMonth())}",
            request.path
        )
        assertEquals("Bearer secret-token", request.getHeader("Authorization"))
        // Spent is read as a positive amount: -1800.00 gives 1800.0, 512.30 stays 512.30, and a
        // budget without spent gives 0.0.
        assertEquals(
            listOf(
                BudgetItem("Rent", 1800.0, 1800.0),
                BudgetItem("Groceries", 600.0, 512.30),
                BudgetItem("Savings", 500.0, 0.0),
            ),
            items
        )
    }

    @Test
    fun nonSuccessAnswerGivesEmptyList() {
        server.server.enqueue(MockResponse().setResponseCode(401).setBody("""{"data":[]}"""))
        assertEquals(emptyList<BudgetItem>(), runBlocking { BudgetRepository.fetchBudgetData(context) })
    }
}
