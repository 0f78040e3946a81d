/*
 * A bottom sheet dialog that forces itself fully expanded each time it starts.
 */
package com.drasavik.facebook.downloadoption

import android.content.Context
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.drasavik.fb.hd.nologin.R

class ExitBottomSheetDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {
    override fun onStart() {
        super.onStart()
        // Get the BottomSheetBehavior from the dialog
        val bottomSheet = findViewById<FrameLayout>(R.id.design_bottom_sheet)
        // The container is looked up after super.onStart, once the dialog's views exist. If it is
        // absent, the default behaviour stays.
        if (bottomSheet != null) {
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // skipCollapsed makes a downward drag hide the sheet instead of stopping at peek
            // height.
            behavior.skipCollapsed = true
            behavior.isFitToContents = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
