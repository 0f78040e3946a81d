/*
 * Gives subclasses a main-thread coroutine scope under a SupervisorJob; onDestroy cancels the job,
 * stopping every coroutine launched in scope.
 */
package com.drasavik.facebook.ads.support

import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class CoroutineFragment : Fragment() {
    private val job = SupervisorJob()
    val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

}
