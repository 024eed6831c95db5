/*
 * Small footer composables. FooterRow places a bold label and a bold value at the two ends of a
 * full-width row. submitLabel and cancelLabel emit fixed texts meant to sit inside button content.
 */
package com.synerel.two_d_admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Label on the left, value on the right.
 */
@Composable
internal fun FooterRow(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge, however long the label is.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, fontWeight = FontWeight.Bold)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

// Texts of the footer's two buttons
@Composable
internal fun submitLabel() {
    Text("တင်မည်")
}

@Composable
internal fun cancelLabel() {
    Text("ပယ်ဖျက်မည်")
}
