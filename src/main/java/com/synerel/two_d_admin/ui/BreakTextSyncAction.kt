/*
 * Pushes the shared break text into an existing EditText only when the two differ, then moves the
 * cursor to the end.
 */
package com.synerel.two_d_admin.ui

import android.widget.EditText
import androidx.compose.runtime.MutableState

internal class BreakTextSyncAction(
    private val breakText: MutableState<String>
) : (EditText) -> Unit {
    override fun invoke(et: EditText) {
        val curr = et.text?.toString() ?: ""
        // Skipping equal text avoids resetting the cursor on every call.
        if (curr != breakText.value) {
            et.setText(breakText.value)
            et.setSelection(et.text?.length ?: 0)
        }
    }
}
