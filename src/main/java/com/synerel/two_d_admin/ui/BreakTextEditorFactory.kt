package com.synerel.two_d_admin.ui

import android.content.Context
import android.widget.EditText

internal class BreakTextEditorFactory(
    private val breakText1Delegate: androidx.compose.runtime.MutableState<String>
) : (Context) -> EditText {
    override fun invoke(ctx: Context): EditText {
        val et = EditText(ctx).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(breakTextValue(breakText1Delegate))
            // Cursor goes to the end so typing appends to the preset value instead of inserting at
            // the start.
            setSelection(text.length)
            addTextChangedListener(BreakTextWatcher(ctx, breakText1Delegate))
        }
        return et
    }
}
