/*
 * Copies an EditText's text into a Compose state after each edit, so the Compose code reading
 * breakText sees what was typed. A null Editable becomes an empty string.
 */
package com.synerel.two_d_admin.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.MutableState

/**
 * Writes the typed break text into the state.
 */
internal class BreakTextWatcher(
    private val breakText: MutableState<String>
) : TextWatcher {
    /**
     * Only the finished text matters here, so this callback and the next one do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        breakText.value = s?.toString() ?: ""
    }
}
