package com.synerel.two_d_admin.utils

import java.io.Serializable

data class ParsedItem(
    val amount: Int
) : Serializable

data class ParseResult(
    val successfulItems: List<ParsedItem>,
    val rawItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val unsupportedModes: List<String>,
    val totalAmount: Int
) : Serializable

object CopyLogic {
    fun parse(text: String): ParseResult =
        ParseResult(emptyList(), emptyList(), emptyList(), emptyList(), 0)
}
