/*
 * Builds a number-only EditText seeded from the shared break text state, then attaches a
 * BreakTextWatcher that is given the same state.
 */
package com.synerel.two_d_admin.ui

import android.content.Context
import android.widget.EditText
import androidx.compose.runtime.MutableState

internal class BreakTextEditorFactory(
    private val breakText: MutableState<String>
) : (Context) -> EditText {
    override fun invoke(ctx: Context): EditText {
        return EditText(ctx).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(breakText.value)
            // Places the cursor after the seeded text.
            setSelection(text.length)
            addTextChangedListener(BreakTextWatcher(breakText))
        }
    }
}
