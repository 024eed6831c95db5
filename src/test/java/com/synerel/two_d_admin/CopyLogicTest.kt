/*
 * Checks CopyLogic.parse on pasted lines. Each accepted line is kept trimmed in successfulItems
 * and gives one ParsedItem per number, each carrying the line's amount. Rejected lines and any
 * mode letters are collected separately.
 */
package com.synerel.two_d_admin

import com.synerel.two_d_admin.utils.CopyLogic
import com.synerel.two_d_admin.utils.ParsedItem
import org.junit.Assert.assertEquals
import org.junit.Test

class CopyLogicTest {

    @Test
    fun validFormsGiveOneItemPerNumberAndSkipBlankLines() {
        // Total traced: 1500 + 200 + 1,000 for each of 45 and 67 + 2,500 for each of 78 and 90 + 5
        // = 8705. The number 12 appears twice and is kept twice.
        val r = CopyLogic.parse("12=1500\n\n   \n 34 200 \n45,67=1,000\n78 90 2,500\n12 = 5")

        assertEquals(listOf("12=1500", "34 200", "45,67=1,000", "78 90 2,500", "12 = 5"), r.successfulItems)
        assertEquals(listOf(ParsedItem("12", 1500), ParsedItem("34", 200), ParsedItem("45", 1000), ParsedItem("67", 1000),
            ParsedItem("78", 2500), ParsedItem("90", 2500), ParsedItem("12", 5)), r.rawItems)
        assertEquals(8705, r.totalAmount)
        assertEquals(emptyList<String>(), r.invalidLines)
        assertEquals(emptyList<String>(), r.unsupportedModes)
    }

    @Test
    fun modeLettersAndOtherLinesAreInvalid() {
        val r = CopyLogic.parse("12R=500\n34,56P 1,000\n78R 100\n1=500\n123=50\n12=\nhello\n12=99999999999\n45=0\n67=300")

        assertEquals(listOf("12R=500", "34,56P 1,000", "78R 100", "1=500", "123=50", "12=", "hello", "12=99999999999", "45=0"), r.invalidLines)
        assertEquals(listOf("R", "P"), r.unsupportedModes)
        assertEquals(listOf("67=300"), r.successfulItems)
        assertEquals(listOf(ParsedItem("67", 300)), r.rawItems)
        assertEquals(300, r.totalAmount)
    }
}
