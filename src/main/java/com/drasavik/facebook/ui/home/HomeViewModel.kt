/*
 * Runs the home screen's video work. It fetches a page over OkHttp with a caller's cookie and
 * hands the HTML to FacebookParser, or asks InstaParser using a stored session id, and reports
 * results through callbacks. startDownload queues an OkDownload task whose progress goes to the
 * shared downloadListener, puts a matching VideoEntity at the front of videoFilesLiveData and
 * inserts it into VideoDatabase. loadVideoFiles rebuilds that list from .mp4 files on disk,
 * merging database rows and live download status. onCleared stops the Rx subscriptions, HTTP calls
 * and coroutines started here.
 */
package com.drasavik.facebook.ui.home

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import android.webkit.URLUtil
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.drasavik.facebook.InterstitialAdManager
import com.drasavik.facebook.db.VideoDatabase
import com.drasavik.facebook.db.VideoEntity
import com.drasavik.facebook.util.toast
import com.drasavik.facebook.nativead.DownloadDirectory
import com.drasavik.facebook.nativead.FacebookParser
import com.drasavik.facebook.nativead.InstaParser
import com.drasavik.facebook.rating.RateDialogs
import com.drasavik.fb.hd.nologin.R
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.MalformedURLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

class HomeViewModel(application: Application, val downloadListener: HomeDownloadListener) :
    AndroidViewModel(application) {
    /**
     * The home screen's video list. It is always replaced with a new list instead of being changed
     * in place, so observers see every update.
     */
    val videoFilesLiveData = MutableLiveData<List<VideoEntity>>()
    /**
     * Set to true when startDownload queues a task.
     */
    val loadingState = MutableLiveData<Boolean>()
    private val disposables = CompositeDisposable()
    /**
     * Follows HTTP and HTTPS redirects, so makeHttp returns the body of the final page.
     */
    private val httpClient: OkHttpClient =
        OkHttpClient().newBuilder().followRedirects(true).followSslRedirects(true).build()
    /**
     * Starts empty, so isNewCopiedLink treats the first text it is given as new.
     */
    val copiedLink = MutableLiveData<String>()
    /**
     * Holds the "sessionid" read for InstaParser and the "downloads_count" counter bumped by
     * startDownload.
     */
    private val sharedPref: SharedPreferences =
        application.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)

    init {
        copiedLink.value = ""
    }


    /**
     * Parent job of coroutineScope. Cancelling it in onCleared stops pending database work
     * launched on that scope.
     */
    private val viewModelJob = Job()
    private fun fileModified(file: File): Long {
        return file.lastModified()
    }

    /**
     * Uses the Main dispatcher, so code launched here can assign LiveData values directly.
     */
    private val coroutineScope = CoroutineScope(viewModelJob + Dispatchers.Main)
    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
        downloadListener.clearViewHolders()
        httpClient.dispatcher.cancelAll()
        viewModelJob.cancel()
    }

    /**
     * Removes every list entry with the same filePath before touching the disk, so the screen
     * updates even if the file can't be deleted. The database row is then removed whatever the
     * file outcome.
     */
    fun deleteVideo(facebookVideo: VideoEntity) {
        coroutineScope.launch {
            val file = File(facebookVideo.filePath)
            var videoItems = videoFilesLiveData.value ?: listOf()
            // Copies the list, so the one observers currently hold is not mutated in place.
            videoItems = videoItems.toMutableList()
            val iterator = videoItems.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().filePath == facebookVideo.filePath) {
                    iterator.remove()
                }
            }
            videoFilesLiveData.value = videoItems
            // Asks the media scanner to rescan only when the file was actually deleted, so media
            // listings drop it.
            if (file.exists() && file.delete()) {
                MediaScannerConnection.scanFile(
                        getApplication(), arrayOf(facebookVideo.filePath), arrayOf("video/*"),
                        object : MediaScannerConnection.MediaScannerConnectionClient {
                            override fun onMediaScannerConnected() {
                                Timber.d("onMediaScannerConnected")
                            }

                            override fun onScanCompleted(path: String?, uri: Uri?) {
                                Timber.d("onScanCompleted")
                            }
                        }
                )
            }

            VideoDatabase.getDatabase(getApplication()).videoDao().delete(facebookVideo)
        }
    }


    /**
     * The URL check fails synchronously, before any coroutine starts. Network or parser exceptions
     * are caught and passed to onExtractFailed with the original URL. Callbacks run on
     * viewModelScope's main dispatcher.
     */
    fun extractFacebookVideoDownloadUrl(
            videoUrl: String,
            cookie: String,
            onExtractSuccess: (List<VideoEntity>, String) -> Unit,
            onExtractFailed: (Exception, String) -> Unit
    ) {
        if (!URLUtil.isValidUrl(videoUrl)) {
            onExtractFailed(MalformedURLException(), videoUrl)
            return
        }
        Timber.d("videoUrl: $videoUrl")
        viewModelScope.launch {
            try {
                val html = makeHttp(videoUrl, cookie)
                // A failed status or an empty body is reported as success with an empty list, so
                // the caller must treat an empty list as nothing found.
                if (html == null || html.isEmpty()) {
                    onExtractSuccess(arrayListOf<VideoEntity>(), "")
                    return@launch
                }

                val videoUrls = FacebookParser.extractVideoUrl(getApplication(),videoUrl, html)
                // Only the parser map's values are passed on; its keys are dropped.
                val videoEntities = videoUrls.values.toList()
                onExtractSuccess(videoEntities, "")

            } catch (e: Exception) {
                onExtractFailed(e, videoUrl)
            }
        }
    }

    fun extractInstagramVideoDownloadUrl(videoUrl: String, onExtractSuccess: (VideoEntity) -> Unit, onExtractFailed: (java.lang.Exception, String) -> Unit) {
        if (!URLUtil.isValidUrl(videoUrl)) {
            onExtractFailed(MalformedURLException(), videoUrl)
            return
        }

        viewModelScope.launch {
            // With a non-null default, a missing key gives an empty session id.
            val sessionId = sharedPref.getString("sessionid", "")!!

            try {
                val downloadVidItem = InstaParser.getItemDetailFromUrl(videoUrl,sessionId)
                if (downloadVidItem != null) {
                    onExtractSuccess(downloadVidItem)
                } else onExtractFailed(Exception(), videoUrl)
            } catch (e: Exception) {
                onExtractFailed(e, videoUrl)
            }
        }
    }

    /**
     * Lists the download folder on an RxJava IO thread and publishes the result on the main
     * thread. It emits once and never completes.
     */
    fun loadVideoFiles() {
        val disposable = Observable.create<List<VideoEntity>> { emitter: ObservableEmitter<List<VideoEntity>> ->
            val files = DownloadDirectory.getDownloadFolder().listFiles { _, name -> name.endsWith(".mp4") }
                    ?: arrayOf()
            // The comparator compares o2 with o1, which gives descending order. For example, files
            // modified at 100 and 200 are ordered 200 first.
            if (files.size > 1) {
                // Newest files first
                files.sortWith(Comparator { o1, o2 -> compareValues(fileModified(o2), fileModified(o1)) })
            }
            val videoFiles = arrayListOf<VideoEntity>()
            for (i in files.indices) {
                val videoDao =
                        VideoDatabase.getDatabase(getApplication()).videoDao()
                // Looks the row up by absolute path. This must match the filePath startDownload
                // stores as folder + "/" + filename. OkDownload status is looked up by URL, folder
                // and title, because title holds the filename.
                val item = videoDao.findByFilePath(files[i].absolutePath)?.apply {
                    val status = StatusUtil.getStatus(this.videoUrl,DownloadDirectory.getDownloadFolder().absolutePath,this.title);
                    val currentInfo = StatusUtil.getCurrentInfo(this.videoUrl,DownloadDirectory.getDownloadFolder().absolutePath,this.title);
                    Timber.d("Status: ${status.name} - ${currentInfo?.totalOffset}/${currentInfo?.totalLength}")

                    this.status = status;
                    // The totals are copied only when the download has stored info; otherwise the
                    // row keeps its own values.
                    currentInfo?.let { info ->
                        totalLength = info.totalLength
                        totalOffset = info.totalOffset
                    }
                }
                ?: VideoEntity(
                        title = files[i].name,
                        filePath = files[i].absolutePath,
                        videoUrl = "",
                        imageUrl = files[i].absolutePath
                )
                videoFiles.add(
                        item
                )

            }
            emitter.onNext(videoFiles.toList())
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            // Runs on the main thread, so the value is set directly.
            videoFilesLiveData.value = it
        }
        disposables.add(disposable)
    }

    /**
     * Compares exact strings. This does not record text; copiedLink must be updated elsewhere for
     * later checks to change.
     */
    fun isNewCopiedLink(text: String): Boolean {
        if (copiedLink.value.isNullOrEmpty()) return true
        Timber.d("isNewCopiedLink: "+(copiedLink.value!! != text)+" --> current: ${copiedLink.value}")
        return copiedLink.value!! != text
    }

    /**
     * Runs the blocking call on the IO dispatcher with a desktop User-Agent and the given cookie.
     * On a 2xx response it returns the body text, since string() reads and closes it. Otherwise it
     * closes the response and returns null. Exceptions from execute reach the caller's catch.
     */
    private suspend fun makeHttp(url: String, cookie: String): String? {
        return withContext(Dispatchers.IO) {
            val request: Request = Request.Builder().url(url).header(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36"
            ).header("Cookie", cookie).build()
            val response: Response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                return@withContext response.body?.string()
            }
            response.close()
            return@withContext null
        }
    }


    /**
     * The counter and ad logic run before the task is built, so they still happen if building or
     * enqueueing fails. The rating dialog takes precedence, and the interstitial shows only when
     * that dialog isn't shown.
     */
    fun startDownload(context: Context, videoUrl: String, vidId: String, imageUrl: String, isHd: Boolean) {

        FirebaseAnalytics.getInstance(getApplication()).logEvent("start_downloading_video", null)
        val downloadedCount = sharedPref.getLong("downloads_count", 0)
        sharedPref.edit().putLong("downloads_count", downloadedCount + 1).apply()
        if(!RateDialogs.showIfNeeded(context))
            InterstitialAdManager.getInstance().showAd(false, null);
        loadingState.value = true;
        Timber.d("Start downloading... -> sdVideoDownloadUrl: $videoUrl -- vidId: $vidId")
        // For example, time 1000 and vidId "42" give "HD_1000_42.mp4" for HD or "1000_42.mp4"
        // otherwise.
        val itemName = if (isHd) {
            "HD_" + System.currentTimeMillis() + "_" + vidId + ".mp4"
        } else {
            System.currentTimeMillis().toString() + "_" + vidId + ".mp4"
        }
        try {
            // Downloads over one connection with a 500-byte read buffer, no pre-allocated file,
            // and callbacks delivered on the UI thread.
            val task = DownloadTask.Builder(
                    videoUrl, DownloadDirectory.getDownloadFolder()
            ).setFilename(itemName).setReadBufferSize(500).setConnectionCount(1)
                    .setPreAllocateLength(false).setAutoCallbackToUIThread(true).build()
            task.enqueue(downloadListener)
            Timber.d("DownloadTask: ${task.id}")
            val videoItems = arrayListOf<VideoEntity>()
            val videoEntity = VideoEntity(
                    taskId = task.id,
                    createdAt = System.currentTimeMillis(), title = itemName, filePath = DownloadDirectory.getDownloadFolder()
                    .toString() + "/" + itemName, videoUrl = videoUrl, imageUrl = imageUrl, status = StatusUtil.Status.PENDING
            )
            videoItems.add(
                    videoEntity
            )
            // Puts the new entry ahead of the existing ones, matching the newest-first order of
            // loadVideoFiles.
            videoItems.addAll(videoFilesLiveData.value ?: listOf())
            videoFilesLiveData.value = videoItems
            // The database insert runs after the list update and is cancelled if the view model is
            // cleared first.
            coroutineScope.launch {
                val rowid = VideoDatabase.getDatabase(context).videoDao().insert(videoEntity)
                Timber.d("Add new videoItem to database with id: $rowid")
            }
        } catch (e: Exception) {
            // Any failure building or enqueueing the task becomes a toast; the list and database
            // are left unchanged.
            context.toast(R.string.something_went_wrong);
            e.printStackTrace()
        }
    }
}
