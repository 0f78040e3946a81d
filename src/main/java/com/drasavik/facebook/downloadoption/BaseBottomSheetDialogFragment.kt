/*
 * Base for the bottom sheet fragments in this package. Each one gets an ExitBottomSheetDialog
 * styled with R.style.BottomSheetDialogTheme, so the sheets open fully expanded.
 */
package com.drasavik.facebook.downloadoption

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.drasavik.fb.hd.nologin.R

open class BaseBottomSheetDialogFragment: BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The theme argument comes from the getTheme override below.
        return ExitBottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
