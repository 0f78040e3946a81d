/*
 * Lists downloaded videos from the activity-shared HomeViewModel and opens one in
 * PowerVideoPlayerActivity when the adapter asks to play it. onViewCreated sets up the
 * RecyclerView, then a coroutine waits one second before it builds the adapter, observes
 * videoFilesLiveData and asks the view model to load files. Each emission replaces the adapter's
 * items and switches between the list and the empty-state group. Deletes go through
 * homeViewModel.deleteVideo, and downloadListener is shared between the adapter and the view
 * model.
 */
package com.drasavik.facebook.downloads

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrolio.lib_power_video_playuer.PowerVideoPlayerActivity
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.ads.support.CoroutineFragment
import com.drasavik.facebook.db.VideoEntity
import com.drasavik.facebook.ui.home.HomeViewModel
import com.drasavik.fb.hd.nologin.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

class DownloadsFragment : CoroutineFragment() {
    /**
     * lateinit: it is assigned only inside the delayed coroutine, so it must not be read before
     * that runs.
     */
    private lateinit var adapter: DownloadAdapter

    // Shared with the hosting activity
    private val homeViewModel: HomeViewModel by lazy {
        // Keyed to the activity's ViewModelStore, so this fragment and the activity get the same
        // instance. lazy defers the lookup to first use, after the fragment is attached.
        getSharedViewModel(owner = { ViewModelOwner.from(activity as ViewModelStoreOwner) }, clazz = HomeViewModel::class)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).layoutManager =
            LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
            )
        // A fixed size lets item changes skip re-measuring the RecyclerView itself.
        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).setHasFixedSize(true)

        // With nested scrolling off, the list does not dispatch nested scroll events to a
        // scrolling parent.
        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).isNestedScrollingEnabled =
            false

        scope.launch {
            // The adapter and observer exist only after this one-second delay.
            delay(1_000L)
            // Starts empty; the observer below supplies the real list.
            adapter = DownloadAdapter(
                emptyList(),
                activity!!,
                homeViewModel.downloadListener,
                { homeViewModel.deleteVideo(it) },
                { playVideo(it) }
            )
            requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).adapter = adapter
            homeViewModel.videoFilesLiveData.observe(viewLifecycleOwner, object : Observer<List<VideoEntity>> {
                override fun onChanged(videos: List<VideoEntity>) {
                    // View holders kept by the listener are dropped before the list is replaced,
                    // because notifyDataSetChanged rebinds every item.
                    homeViewModel.downloadListener.clearViewHolders()
                    adapter.items = videos
                    adapter.notifyDataSetChanged()
                    // For example, zero videos shows the empty group and makes the list INVISIBLE,
                    // which keeps its layout space; one or more videos shows the list.
                    if(adapter.items.isNotEmpty()) {
                        requireView().findViewById<Group>(ResourceIds.empty_view).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<Group>(ResourceIds.empty_view).visibility =
                            View.VISIBLE
                        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).visibility = View.INVISIBLE
                    }
                }
            })
            // Requested after observing, so the result lands in an adapter that already exists.
            homeViewModel.loadVideoFiles()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_downloads, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        homeViewModel.videoFilesLiveData.removeObservers(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun playVideo(video: VideoEntity) {
        val intent = Intent(activity, PowerVideoPlayerActivity::class.java)
        intent.putExtra("VIDEO_PATH", "file://" + video.filePath)
        startActivity(intent)
    }
}
