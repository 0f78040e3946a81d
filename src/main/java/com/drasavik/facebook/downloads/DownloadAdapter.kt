/*
 * Shows downloaded and in-progress videos in a RecyclerView, and wires each row's controls to
 * playback, deletion, reposting, sharing, renaming and gallery export. Each row's state comes from
 * its VideoEntity status. bind turns that status into an icon plus a DownloadStatus tag on the
 * action image, and a tap on that image reads the tag to pause, resume, retry or play. Live
 * progress flows through HomeDownloadListener, which bindViewHolder ties to a DownloadTask and
 * this holder. setStatus writes a new status into items and rebinds the row. Rename file and
 * database work runs on the io scheduler, and its result is handled on the main thread.
 */
package com.drasavik.facebook.downloads

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.StatusUtil
import com.drasavik.facebook.GlideHelper
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.db.VideoDatabase
import com.drasavik.facebook.db.VideoEntity
import com.drasavik.facebook.nativead.DownloadDirectory
import com.drasavik.facebook.nativead.FileDetailsDialog
import com.drasavik.facebook.ui.home.HomeDownloadListener
import com.drasavik.facebook.util.toast
import com.drasavik.fb.hd.nologin.R

import kotlinx.android.extensions.LayoutContainer

import java.io.File
import java.io.IOException
import timber.log.Timber

/**
 * items is read by position on every bind and written by setStatus. A replaced list is only seen
 * by RecyclerView once one of its notify methods is called.
 */
class DownloadAdapter(
    var items: List<VideoEntity>, private val context: Context,
    private val downloadListener: HomeDownloadListener,
    private val deleteButtonClick: (video: VideoEntity) -> Unit,
    private val videoButtonClick: (video: VideoEntity) -> Unit
) : RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder>() {

    /**
     * Stable ids let RecyclerView match holders to items across the notifyItemChanged calls made
     * by setStatus and the rename flow.
     */
    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The id is the title's 32-bit hash widened to Long, so -5 becomes -5L. Renaming a video
     * therefore changes its id, and two items with equal titles share one id.
     */
    override fun getItemId(position: Int): Long {
        return items[position].title.hashCode().toLong()
    }

    /**
     * The lookup task uses the same URL, folder and title as a started download, so findSameTask
     * can match an active OkDownload task for this row. Only on a match is the listener bound to
     * route progress into this holder; bind runs in every case.
     */
    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        val item = items[position]
        val downloadTask = DownloadTask.Builder(item.videoUrl, DownloadDirectory.getDownloadFolder().absolutePath, item.title).build()
        val task = OkDownload.with().downloadDispatcher().findSameTask(downloadTask)
        if (task != null) {
            downloadListener.bindViewHolder(downloadTask, holder)
        }
        holder.bind(item, deleteButtonClick, videoButtonClick, downloadListener)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.video_item, parent, false
        )
        return DownloadViewHolder(context, view)
    }

    /**
     * It is inner so setStatus and the rename result can reach the adapter's items and
     * notifyItemChanged.
     */
    inner class DownloadViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView),
        LayoutContainer {

        override val containerView: View
            get() = itemView

        /**
         * Every listener is set again on each call, so a recycled holder's clicks act on the item
         * it now shows. The tag set in the when block below is the state the action image's click
         * reads.
         */
        fun bind(item: VideoEntity, deleteButtonClick: (video: VideoEntity) -> Unit,
                 videoButtonClick: (video: VideoEntity) -> Unit,
                 downloadListener: HomeDownloadListener){
            val tvTitle = itemView.findViewById<TextView>(ResourceIds.tvTitle)
            tvTitle.text = item.title
            // The delete callback runs first, then any task returned by getDownloadFile is
            // cancelled; a null result means there is nothing to cancel.
            itemView.findViewById<MaterialButton>(ResourceIds.btnDelete).setOnClickListener {
                deleteButtonClick.invoke(item)
                val task = item.getDownloadFile(context)
                if (task != null) OkDownload.with().downloadDispatcher().cancel(task)
            }
            itemView.setOnClickListener {
                videoButtonClick.invoke(item)
            }
            itemView.findViewById<ImageView>(ResourceIds.ivVideoCover).setOnClickListener {
                videoButtonClick.invoke(item)
            }
            itemView.findViewById<MaterialButton>(ResourceIds.btnRepost).setOnClickListener {
                repostToFacebook(item)
            }
            itemView.findViewById<MaterialButton>(ResourceIds.btnShare).setOnClickListener {
                shareVideo(item)
            }
            itemView.findViewById<ImageButton>(
                ResourceIds.btnMore).setOnClickListener {
                showPopupMenu(it, item)
            }
            // The tag holds a DownloadStatus from the when block below or from an earlier tap. A
            // null tag makes the tap do nothing.
            itemView.findViewById<ImageView>(ResourceIds.ivAction).setOnClickListener {
                val downloadStatus = it.tag
                if (downloadStatus != null) {
                    // RUNNING and PENDING both pause: the task is cancelled and the tag set to
                    // PAUSED, so the next tap resumes.
                    if ((downloadStatus == DownloadStatus.RUNNING) || (downloadStatus == DownloadStatus.PENDING)) {
                        Timber.d("Pausing")
                        val task = item.getDownloadFile(context)
                        if (task != null) OkDownload.with().downloadDispatcher().cancel(task)
                        it.tag = DownloadStatus.PAUSED
                        loadThumbnailOf(item)
                    } else if ((downloadStatus == DownloadStatus.PAUSED)) {
                        Timber.d("Resuming")
                        // The resumed task uses the same URL, folder and filename as the lookup in
                        // onBindViewHolder, so later binds can find it. It reads with a 500-byte
                        // buffer, does not pre-allocate the file, and delivers callbacks on the UI
                        // thread so the listener can update views.
                        val task = DownloadTask.Builder(item.videoUrl, DownloadDirectory.getDownloadFolder())
                            .setFilename(item.title)
                            .setReadBufferSize(500)
                            .setPreAllocateLength(false)
                            .setAutoCallbackToUIThread(true).build()

                        // The tag becomes RUNNING at once rather than after a callback, so a
                        // second quick tap pauses the new task.
                        task.enqueue(downloadListener)
                        downloadListener.bindViewHolder(task, this)
                        it.tag = DownloadStatus.RUNNING

                        loadThumbnailOf(item)
                    } else if ((downloadStatus == DownloadStatus.ERROR)) {
                        Timber.d("Retrying")
                        // A retry builds and enqueues the same task as a resume; the only
                        // difference is this analytics event.
                        FirebaseAnalytics.getInstance(context).logEvent("download_retry", null)
                        val task = DownloadTask.Builder(item.videoUrl, DownloadDirectory.getDownloadFolder())
                            .setFilename(item.title)
                            .setReadBufferSize(500)
                            .setPreAllocateLength(false)
                            .setAutoCallbackToUIThread(true).build()

                        task.enqueue(downloadListener)
                        downloadListener.bindViewHolder(task, this)
                        it.tag = DownloadStatus.RUNNING

                        loadThumbnailOf(item)
                    } else if ((downloadStatus == DownloadStatus.COMPLETED)) {
                        // A finished download plays, just like a tap on the row.
                        videoButtonClick.invoke(item)
                    }
                }
            }
            // Each OkDownload status sets the tag and icon. COMPLETED hides the status text,
            // progress text and bar, and every other status shows them. IDLE gets the PAUSED tag,
            // so a tap starts the download. UNKNOWN is treated like PENDING, so a tap cancels.
            when (item.status) {
                StatusUtil.Status.COMPLETED -> {
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).tag = DownloadStatus.COMPLETED
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).setImageResource(R.drawable.ic_round_play_arrow_24px)
                    itemView.findViewById<TextView>(ResourceIds.tvStatus).visibility = View.GONE
                    itemView.findViewById<TextView>(ResourceIds.tvProgress).visibility = View.GONE
                    itemView.findViewById<ProgressBar>(ResourceIds.downloadProgress).visibility = View.GONE

                }
                StatusUtil.Status.IDLE -> {
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).tag = DownloadStatus.PAUSED
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).setImageResource(R.drawable.ic_file_download_white_24dp)
                    itemView.findViewById<TextView>(ResourceIds.tvStatus).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ResourceIds.tvProgress).visibility = View.VISIBLE
                    itemView.findViewById<ProgressBar>(ResourceIds.downloadProgress).visibility = View.VISIBLE
                }
                StatusUtil.Status.RUNNING -> {
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).tag = DownloadStatus.RUNNING
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).setImageResource(R.drawable.ic_round_pause_24px)
                    itemView.findViewById<TextView>(ResourceIds.tvStatus).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ResourceIds.tvProgress).visibility = View.VISIBLE
                    itemView.findViewById<ProgressBar>(ResourceIds.downloadProgress).visibility = View.VISIBLE
                }
                StatusUtil.Status.PENDING -> {
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).tag = DownloadStatus.PENDING
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).setImageResource(
                        R.drawable.ic_round_watch_later_24px
                    )
                    itemView.findViewById<TextView>(ResourceIds.tvStatus).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ResourceIds.tvProgress).visibility = View.VISIBLE
                    itemView.findViewById<ProgressBar>(ResourceIds.downloadProgress).visibility = View.VISIBLE
                }
                StatusUtil.Status.UNKNOWN -> {
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).tag = DownloadStatus.PENDING
                    itemView.findViewById<ImageView>(ResourceIds.ivAction).setImageResource(
                        R.drawable.ic_round_watch_later_24px
                    )
                    itemView.findViewById<TextView>(ResourceIds.tvStatus).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ResourceIds.tvProgress).visibility = View.VISIBLE
                    itemView.findViewById<ProgressBar>(ResourceIds.downloadProgress).visibility = View.VISIBLE
                }
            }
            // The cover is loaded on every bind so a recycled ImageView is given this item's
            // image.
            loadThumbnailOf(item)
        }

        /**
         * The guard drops calls from an unbound holder (NO_POSITION) or from a position past the
         * end of a shrunken list. Otherwise the entity's status is updated and notifyItemChanged
         * reruns bind, which redraws the icon and tag.
         */
        fun setStatus(status: StatusUtil.Status) {
            if ((adapterPosition < items.size) && (adapterPosition != RecyclerView.NO_POSITION)) {
                items[adapterPosition].status = status
                this@DownloadAdapter.notifyItemChanged(adapterPosition)
            }
        }

        /**
         * A remote image URL is preferred, and the local file path is used only when the URL is
         * null or empty.
         */
        private fun loadThumbnailOf(item: VideoEntity) {
            if (TextUtils.isEmpty(item.imageUrl)) {
                loadThumbnail(item.filePath)
            } else {
                loadThumbnail(item.imageUrl)
            }
        }

        private fun showRenameDialog(item: VideoEntity) {
            MaterialDialog(context).show {
                title(R.string.rename)
                input(prefill = item.title) { dialog, text ->
                    Observable.create<String> {
                        // The extension check is case-sensitive: "clip" becomes "clip.mp4",
                        // "clip.mp4" is kept, and "clip.MP4" becomes "clip.MP4.mp4".
                        val nameWithExtension = if (text.endsWith(".mp4")) {
                            text.toString()
                        } else {
                            "$text.mp4"
                        }
                        // The new file is always placed in the download folder, whatever folder
                        // the old path points to.
                        val oldFile = File(item.filePath)
                        val newFile =
                            File(DownloadDirectory.getDownloadFolder().absolutePath + "/" + nameWithExtension)
                        // An existing target name is never overwritten, and a failed rename
                        // changes no record. The error path shows a toast and leaves the dialog open.
                        if (!newFile.exists()) {
                            // The entity's path and title change only after the rename succeeds,
                            // and the database update runs on the io thread. A thrown IOException
                            // reaches the error handler through the Observable.
                            if (!oldFile.renameTo(newFile)) throw IOException("cannot rename ${item.filePath}")
                            item.filePath = newFile.absolutePath
                            item.title = nameWithExtension
                            VideoDatabase.getDatabase(dialog.context).videoDao().update(item)
                            it.onNext(nameWithExtension)
                            it.onComplete()
                        } else {
                            it.onError(FileAlreadyExistsException(newFile))
                        }
                    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The position is read when the result arrives, because the row may
                            // have moved or been unbound while the io work ran. At NO_POSITION the
                            // refresh is skipped, but the dialog still closes.
                            val adapterPos = this@DownloadViewHolder.adapterPosition
                            item.title = it
                            if (adapterPos != RecyclerView.NO_POSITION) {
                                this@DownloadAdapter.notifyItemChanged(adapterPos)
                            }
                            dialog.dismiss()
                        }, { e ->
                            dialog.context.toast(if (e is FileAlreadyExistsException) R.string.file_is_existed else R.string.something_went_wrong)
                        })
                }
                positiveButton(R.string.yes)
                negativeButton(R.string.cancel)
            }
        }

        /**
         * The video is shared as a content Uri from the app's FileProvider, so the receiving app
         * can read it without access to the raw file path.
         */
        private fun repostToFacebook(item: VideoEntity) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "video/*"
            shareIntent.putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    context, "com.drasavik.fb.hd.nologin.provider", File(
                        item.filePath
                    )
                )
            )
            var composerFound = false
            val resInfo = context.packageManager.queryIntentActivities(shareIntent, 0)
            for (info in resInfo) {
                // Only activities whose class name starts with "com.facebook.composer" are
                // targeted. Every match is started, and if none matches, composerFound stays false
                // and the toast below is shown.
                if (info.activityInfo.name.startsWith("com.facebook.composer")) {
                    val activity = info.activityInfo
                    val name = ComponentName(activity.applicationInfo.packageName, activity.name)
                    composerFound = true
                    // The category, flags and component are set on the same intent before each
                    // start. NEW_TASK lets the start succeed from a non-Activity context.
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    shareIntent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    shareIntent.component = name
                    context.startActivity(shareIntent)
                }
            }
            if (composerFound.not()) {
                context.toast("Facebook hasn't been installed")
            }
        }

        private fun shareVideo(item: VideoEntity) {
            // The context is cast to Activity, so a non-Activity context throws ClassCastException
            // here.
            val shareIntent = ShareCompat.IntentBuilder.from(context as Activity)
            shareIntent.setType("video/*")
            shareIntent.setStream(
                FileProvider.getUriForFile(
                    context,
                    "com.drasavik.fb.hd.nologin.provider",
                    File(item.filePath)
                )
            )
            val chooserIntent = shareIntent.intent
            if (chooserIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(chooserIntent)
            }
        }

        private fun showPopupMenu(view: View, item: VideoEntity) {
            val popup = PopupMenu(context, view)
            popup.menuInflater.inflate(R.menu.menu_downloads, popup.menu)
            // Force the popup menu to show the item icons
            try {
                // Reflection finds PopupMenu's field named mPopup and calls setForceShowIcon(true)
                // on the helper object it holds. Any failure is printed and swallowed, and the
                // menu still shows without icons.
                val fields = popup.javaClass.declaredFields
                for (field in fields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field[popup]
                        val classPopupHelper = Class.forName(
                            menuPopupHelper!!.javaClass
                                .name
                        )
                        val setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon",
                            Boolean::class.javaPrimitiveType
                        )
                        setForceIcons.invoke(menuPopupHelper, true)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The listener returns true for every id, so each click counts as handled; ids not
            // listed do nothing.
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_details -> {
                        FileDetailsDialog.showFileDetails(context, item)
                    }
                    R.id.menu_export_to_gallery -> {
                        exportToGallery(item.filePath, true)
                    }
                    R.id.menu_rename -> {
                        showRenameDialog(item)
                    }
                    R.id.menu_share_action -> {
                        shareVideo(item)
                    }
                    else -> {

                    }
                }
                true
            }
            popup.show()
        }

        fun exportToGallery(filePath: String, showToast: Boolean) {
            MediaScannerConnection.scanFile(
                context, arrayOf(filePath), arrayOf("video/*"),
                object : MediaScannerConnection.MediaScannerConnectionClient {
                    override fun onScanCompleted(path: String?, uri: Uri?) {
                        Timber.d("onScanCompleted")
                        (context as Activity).runOnUiThread {
                            if (showToast) {
                                context.toast(
                                    R.string.exported_to_gallery)
                            }
                        }
                    }

                    override fun onMediaScannerConnected() {
                        Timber.d("onMediaScannerConnected")
                    }

                })
        }

        /**
         * A null or empty path returns here, before the !! below can throw. The "http" prefix also
         * matches https URLs. Any other path is loaded as a file Uri. Exceptions are sent to
         * Crashlytics instead of ending the bind.
         */
        fun loadThumbnail(path: String?) {
            if (TextUtils.isEmpty(path)) return
            try {
                if (path!!.startsWith("http")) {
                    GlideHelper.withContext(itemView.context)
                        .load(path)
                        .into(itemView.findViewById<ImageView>(ResourceIds.ivVideoCover))
                } else {
                    val uri = Uri.fromFile(File(path))
                    GlideHelper.withContext(itemView.context)
                        .load(uri)
                        .into(itemView.findViewById<ImageView>(ResourceIds.ivVideoCover))
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

    }
}
