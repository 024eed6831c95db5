/*
 * Copies the left table to the clipboard as one "number count" line per entry, then a blank line,
 * then a thousands-separated total, and confirms with a toast. An empty table only shows a toast.
 */
package com.synerel.two_d_admin.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal class CopyLeftTableAction(
    private val leftTableData: List<Pair<String, Int>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        if (leftTableData.isNotEmpty()) {
            val totalSum = leftTableData.sumOf { it.second }
            val copyText = buildString {
                leftTableData.forEach { (number, count) ->
                    append("$number $count\n")
                }
                // The last entry's own newline plus this one leaves a blank line before the total.
                append("\n")
                // Uses the default locale's grouping, e.g. 12345 becomes 12,345 where commas group
                // digits.
                append("စုစုပေါင်း ${"%,d".format(totalSum)}")
            }
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("left_break_copy", copyText)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "ကော်ပီ ယူပီးပါပီ", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "ကော်ပီယူရန် စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
        }
    }
}
