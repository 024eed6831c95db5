package com.synerel.two_d_admin.ui

import android.widget.EditText

internal class BreakTextSyncAction(
    private val breakText1Delegate: androidx.compose.runtime.MutableState<String>
) : (EditText) -> Unit {
    override fun invoke(et: EditText) {
        val curr = et.text?.toString() ?: ""
        // Rewrites only on a mismatch, since setText resets the cursor and fires the text watcher
        // again.
        if (curr != breakTextValue(breakText1Delegate)) {
            et.setText(breakTextValue(breakText1Delegate))
            et.setSelection(et.text?.length ?: 0)
        }
    }
}
