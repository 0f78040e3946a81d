/*
 * Listens to OkDownload task events and mirrors each task's state onto a bound download row, the
 * notification area and Firebase Analytics. Rows are registered by bindViewHolder under the task
 * id. taskStart, progress and taskEnd look the row up there and, when one is bound, set the action
 * icon, its DownloadStatus tag, the status text, the progress bar and the buttons. Notifications
 * and analytics events are sent whether or not a row is bound. After clearViewHolders, callbacks
 * reach only notifications and analytics until rows are bound again.
 */
package com.drasavik.facebook.ui.home

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.Util
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.drasavik.facebook.NotificationHelper
import com.drasavik.facebook.downloads.DownloadStatus
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.downloads.DownloadAdapter.DownloadViewHolder
import com.drasavik.facebook.util.formatWithDigits
import com.drasavik.fb.hd.nologin.R
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import timber.log.Timber

/**
 * Each of these getters calls findViewById on every access, so repeated uses within one callback
 * search the row's view tree again each time.
 */
private val DownloadViewHolder.ivAction get() = itemView.findViewById<ImageView>(ResourceIds.ivAction)
private val DownloadViewHolder.btnMore get() = itemView.findViewById<View>(ResourceIds.btnMore)
private val DownloadViewHolder.btnRepost get() = itemView.findViewById<View>(ResourceIds.btnRepost)
private val DownloadViewHolder.tvStatus get() = itemView.findViewById<TextView>(ResourceIds.tvStatus)
private val DownloadViewHolder.tvProgress get() = itemView.findViewById<TextView>(ResourceIds.tvProgress)
private val DownloadViewHolder.downloadProgress get() = itemView.findViewById<ProgressBar>(ResourceIds.downloadProgress)

/**
 * Extending DownloadListener4WithSpeed makes OkDownload pass a SpeedCalculator to the progress and
 * end callbacks; its speed() text is what the row and the logs show.
 */
class HomeDownloadListener(context: Context) : DownloadListener4WithSpeed() {

    // Kept as passed in and used for FirebaseAnalytics.getInstance and every NotificationHelper
    // call.
    private val appContext: Context = context

    // Keyed by task.id. bindViewHolder keeps each holder under at most one key, so updates for
    // one task never reach a recycled row that shows another task.
    private val viewHolders = mutableMapOf<Int, DownloadViewHolder>()

    // Only logs each block's speed and leaves the UI untouched.
    override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {
        Timber.d("Block $blockIndex -> ${blockSpeed.speed()}")
    }

    // Only logs the total size and block count; the progress bar gets its maximum later, in
    // progress.
    override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
        Timber.d("readableTotalLength: ${Util.humanReadableBytes(info.totalLength, true)}")
        Timber.d("Block count: ${info.blockCount}")
    }

    // Each statement looks up the map again, so a task with no bound row changes nothing here.
    override fun taskStart(task: DownloadTask) {
        viewHolders[task.id]?.ivAction?.setImageResource(R.drawable.ic_round_watch_later_24px)
        // taskEnd shows btnMore again for every end cause.
        viewHolders[task.id]?.btnMore?.setVisibility(View.GONE)
        // btnRepost stays hidden until taskEnd reports COMPLETED, or progress reaches its fallback
        // branch.
        viewHolders[task.id]?.btnRepost?.setVisibility(View.GONE)
        viewHolders[task.id]?.ivAction?.setTag(DownloadStatus.PENDING)
    }

    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
        Timber.d("taskEnd taskId: ${task.filename} - case: ${cause.name} - realCause: ${realCause?.message}")

        // Looked up once. When it is null the row updates are skipped, but the analytics event and
        // the completion notification still go out.
        val taskDownloadViewHolder = viewHolders[task.id]

        // Maps the end cause to an analytics event name. Any cause not listed gets the empty
        // string, which means no event is logged.
        val event = when (cause) {
            EndCause.COMPLETED -> {
                "download_successful"
            }
            EndCause.ERROR -> {
                "download_failed"
            }
            EndCause.FILE_BUSY -> {
                "download_failed_file_busy"
            }
            EndCause.PRE_ALLOCATE_FAILED -> {
                "download_failed_pre_allocate"
            }
            EndCause.SAME_TASK_BUSY -> {
                "download_failed_same_task_busy"
            }
            EndCause.CANCELED -> {
                "download_canceled"
            }
            else -> {
                ""
            }
        }

        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(appContext)
        if (event != "") {
            // Falls back to -1 when StatusUtil.getCurrentInfo returns null.
            val fileSize = StatusUtil.getCurrentInfo(task)?.totalLength ?: -1L
            // Only ERROR with a non-null realCause adds the exception message as "cause". Every
            // other logged event carries just "size".
            if (cause == EndCause.ERROR && realCause != null) {
                val bundle = Bundle().apply {
                    putString("cause", realCause.message)
                    putLong("size", fileSize)
                }
                firebaseAnalytics.logEvent(event, bundle)
            } else {
                val param = Bundle().apply {
                    putLong("size", fileSize)
                }
                firebaseAnalytics.logEvent(event, param)
            }
        }

        // Causes without a branch here leave the row as it was, apart from btnMore below.
        if (taskDownloadViewHolder != null) {
            when (cause) {
                EndCause.COMPLETED -> {
                    taskDownloadViewHolder.tvStatus.visibility = View.GONE
                    // The thumbnail load and the gallery export both need a file; when task.file
                    // is null they are skipped, but the icon and tag still switch to completed.
                    task.file?.absolutePath?.let {
                        taskDownloadViewHolder.loadThumbnail(it)
                        taskDownloadViewHolder.exportToGallery(it, false)
                    }
                    taskDownloadViewHolder.btnRepost.setVisibility(View.VISIBLE)
                    taskDownloadViewHolder.ivAction.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                    taskDownloadViewHolder.ivAction.setTag(DownloadStatus.COMPLETED)

                    taskDownloadViewHolder.setStatus(StatusUtil.Status.COMPLETED)
                }
                // These three causes share one error display. The error notification sits inside
                // the bound-row check, so it is shown only when a row is bound.
                EndCause.ERROR, EndCause.FILE_BUSY, EndCause.SAME_TASK_BUSY -> {
                    taskDownloadViewHolder.tvStatus.text = "Error"
                    NotificationHelper.showError(appContext, task)
                    taskDownloadViewHolder.ivAction.setImageResource(R.drawable.ic_round_refresh_24px)
                    taskDownloadViewHolder.ivAction.setTag(DownloadStatus.ERROR)
                }
                // Shows a disk-space message and an error tag without posting any notification.
                EndCause.PRE_ALLOCATE_FAILED -> {
                    taskDownloadViewHolder.tvStatus.text = "Not Enough Free Disk Space"
                    taskDownloadViewHolder.ivAction.setImageResource(R.drawable.ic_round_error_24px)
                    taskDownloadViewHolder.ivAction.setTag(DownloadStatus.ERROR)

                    taskDownloadViewHolder.setStatus(StatusUtil.Status.IDLE)
                }
                // A cancel counts as a pause: the tag becomes PAUSED and the icon offers the
                // download action again.
                EndCause.CANCELED -> {
                    taskDownloadViewHolder.ivAction.setImageResource(R.drawable.ic_file_download_white_24dp)
                    taskDownloadViewHolder.ivAction.setTag(DownloadStatus.PAUSED)
                    val breakpointInfo: BreakpointInfo? = StatusUtil.getCurrentInfo(task)
                    if (breakpointInfo != null) {
                        // Percentage of totalOffset over totalLength. For example, 512 of 2048 gives 25.0, shown
                        // as "Paused - 25.0%".
                        val progress = breakpointInfo.totalOffset.toFloat() / breakpointInfo.totalLength * 100
                        val formattedProgress: String? = progress.formatWithDigits(2)
                        taskDownloadViewHolder.tvStatus.text = "Paused - $formattedProgress%"
                    } else {
                        taskDownloadViewHolder.tvStatus.text = "Paused"
                    }

                    taskDownloadViewHolder.setStatus(StatusUtil.Status.IDLE)
                }
            }
        }

        // Runs even when no row is bound, so the completion notification always appears. Views are
        // then hidden through null-safe calls.
        if (cause == EndCause.COMPLETED) {
            Timber.d("Download is completed")
            NotificationHelper.showCompleted(appContext, task)

            taskDownloadViewHolder?.downloadProgress?.visibility = View.GONE
            taskDownloadViewHolder?.tvStatus?.visibility = View.GONE
            taskDownloadViewHolder?.tvProgress?.visibility = View.GONE
        }

        // This runs for every end cause, undoing the hide done in taskStart.
        taskDownloadViewHolder?.btnMore?.setVisibility(View.VISIBLE)

    }

    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {

    }

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {

    }

    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo?, blockSpeed: SpeedCalculator) {

    }

    // Sets the download icon first. The status branches below may replace it, and every path ends
    // by posting a progress notification.
    override fun progress(task: DownloadTask, offset: Long, taskSpeed: SpeedCalculator) {
        Timber.d("progress taskId: ${task.filename} - ${taskSpeed.speed()}")

        val taskDownloadViewHolder = viewHolders[task.id]
        taskDownloadViewHolder?.ivAction?.setImageResource(R.drawable.ic_file_download_white_24dp)

        // Throws if task.info returns null.
        val breakpointInfo: BreakpointInfo = task.info!!
        val totalLength: Long = breakpointInfo.totalLength
        val readableTotalLength: String? = Util.humanReadableBytes(totalLength, true)
        // Built as "<downloaded>/<total>", with both parts formatted by Util.humanReadableBytes.
        val progress: String = "${Util.humanReadableBytes(offset, true)}/${readableTotalLength}"
        val speedMonitor: String = taskSpeed.speed()

        taskDownloadViewHolder?.downloadProgress?.setMax(totalLength.toInt())
        taskDownloadViewHolder?.downloadProgress?.setProgress(offset.toInt())
        taskDownloadViewHolder?.tvProgress?.text = progress

        // PENDING, RUNNING and IDLE each return after their notification. Any other status falls
        // through to the block after this when.
        when (StatusUtil.getStatus(task)) {
            StatusUtil.Status.PENDING -> {
                taskDownloadViewHolder?.tvStatus?.text = "Pending..."
                taskDownloadViewHolder?.tvStatus?.visibility = View.VISIBLE
                taskDownloadViewHolder?.btnRepost?.visibility = View.GONE
                taskDownloadViewHolder?.ivAction?.setImageResource(R.drawable.ic_round_watch_later_24px)
                taskDownloadViewHolder?.ivAction?.setTag(DownloadStatus.PENDING)
                NotificationHelper.showProgress(appContext, task, offset, taskSpeed)
                return
            }
            StatusUtil.Status.RUNNING -> {
                taskDownloadViewHolder?.ivAction?.setImageResource(R.drawable.ic_round_pause_circle_filled_24px)
                taskDownloadViewHolder?.tvStatus?.text = speedMonitor
                taskDownloadViewHolder?.tvStatus?.visibility = View.VISIBLE
                taskDownloadViewHolder?.btnRepost?.visibility = View.GONE
                taskDownloadViewHolder?.ivAction?.setTag(DownloadStatus.RUNNING)

                // refresh the preview when exactly a tenth of the file is downloaded
                if (offset/totalLength.toFloat() == 0.1f) taskDownloadViewHolder?.loadThumbnail(task.file?.absolutePath)

                NotificationHelper.showProgress(appContext, task, offset, taskSpeed)
                return
            }
            // An idle task is tagged PENDING here, not IDLE or PAUSED.
            StatusUtil.Status.IDLE -> {
                taskDownloadViewHolder?.btnRepost?.visibility = View.GONE
                taskDownloadViewHolder?.ivAction?.setImageResource(R.drawable.ic_file_download_white_24dp)
                taskDownloadViewHolder?.ivAction?.setTag(DownloadStatus.PENDING)
                NotificationHelper.showProgress(appContext, task, offset, taskSpeed)
                return
            }
            else -> {}
        }

        // Reached for any status other than PENDING, RUNNING or IDLE: status text hidden, repost
        // shown, tag RUNNING.
        taskDownloadViewHolder?.ivAction?.setImageResource(R.drawable.ic_file_download_white_24dp)
        taskDownloadViewHolder?.tvStatus?.visibility = View.GONE
        taskDownloadViewHolder?.btnRepost?.visibility = View.VISIBLE
        taskDownloadViewHolder?.ivAction?.setTag(DownloadStatus.RUNNING)
        NotificationHelper.showProgress(appContext, task, offset, taskSpeed)
    }

    // For example, if holder H is bound to task 5 and is rebound to task 7, the entry 5 to H is
    // removed and 7 to H is added. put also replaces any holder that was already stored under the
    // new task id.
    fun bindViewHolder(task: DownloadTask, viewHolder: DownloadViewHolder) {
        // a view holder is bound to one task only, so drop its previous binding
        if (viewHolders.containsValue(viewHolder)) {
            // The explicit iterator lets the entry be removed while the map is being walked. The
            // loop stops at the first match, since at most one entry can hold this holder.
            val iterator = viewHolders.entries.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().value == viewHolder) {
                    iterator.remove()
                    break
                }
            }
        }
        viewHolders.put(task.id, viewHolder)
    }

    // Afterwards no callback touches any row until bindViewHolder is called again.
    fun clearViewHolders() {
        viewHolders.clear()
    }
}
