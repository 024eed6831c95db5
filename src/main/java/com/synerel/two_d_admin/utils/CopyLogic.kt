package com.synerel.two_d_admin.utils

import java.io.Serializable

data class ParsedItem(
    val number: String,
    val amount: Int
) : Serializable

/**
 * successfulItems are the valid lines and rawItems their items; invalidLines and unsupportedModes
 * are the lines to correct and the mode letters found on them.
 */
data class ParseResult(
    val successfulItems: List<String>,
    val rawItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val unsupportedModes: List<String>,
    val totalAmount: Int
) : Serializable

object CopyLogic {
    // "12=1500", "12 1500", "12,34=500", "12 34 500"; the amount may be written as "1,500".
    private val validLine = Regex("""^(\d{2}(?:[ ,]+\d{2})*)(?:\s*=\s*|\s+)(\d{1,3}(?:,\d{3})+|\d+)$""")
    // The same form with a mode letter after a number, e.g. "12R=500".
    private val modeLine = Regex("""^(\d{2}[\p{L}\p{M}]*(?:[ ,]+\d{2}[\p{L}\p{M}]*)*)(?:\s*=\s*|\s+)(\d{1,3}(?:,\d{3})+|\d+)$""")

    fun parse(text: String): ParseResult {
        val successfulItems = mutableListOf<String>()
        val rawItems = mutableListOf<ParsedItem>()
        val invalidLines = mutableListOf<String>()
        val unsupportedModes = mutableListOf<String>()

        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue

            val match = validLine.matchEntire(line)
            // A zero amount, or one past the Int range, counts as an invalid line.
            val amount = match?.groupValues?.get(2)?.replace(",", "")?.toIntOrNull()
            if (match != null && amount != null && amount > 0) {
                successfulItems.add(line)
                Regex("""\d{2}""").findAll(match.groupValues[1]).forEach { rawItems.add(ParsedItem(it.value, amount)) }
            } else {
                invalidLines.add(line)
                modeLine.matchEntire(line)?.let { m ->
                    Regex("""[\p{L}\p{M}]+""").findAll(m.groupValues[1]).forEach { unsupportedModes.add(it.value) }
                }
            }
        }

        return ParseResult(successfulItems, rawItems, invalidLines, unsupportedModes.distinct(), rawItems.sumOf { it.amount })
    }
}
