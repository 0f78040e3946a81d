package com.google.android.material.textfield

import android.content.Context
import android.util.AttributeSet

/**
 * The paste tab's link field: a plain TextInputEditText.
 */
class FixedTextInputEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs)
