/*
 * First checks that GlideHelper.withContext hands back the app's GlideRequests, as the generated
 * module's factory makes it. Then a row holder from DownloadAdapter loads a real PNG from the
 * cache folder, and the test waits until the cover ImageView gets a drawable.
 */
package com.drasavik.facebook.downloads

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.drasavik.facebook.GlideHelper
import com.drasavik.facebook.GlideRequests
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.waitUntil
import com.drasavik.fb.hd.nologin.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThumbnailTest {
    @Test
    fun aRowLoadsItsCoverFromALocalFileThroughTheAppsGlideApi() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertTrue(GlideHelper.withContext(activity) is GlideRequests)

        val image = File(activity.cacheDir, "cover.png")
        // The drawable resource's raw bytes become the image file on disk.
        activity.resources.openRawResource(R.drawable.ic_round_play_arrow_24px).use { input -> image.outputStream().use { input.copyTo(it) } }
        val adapter = DownloadAdapter(emptyList(), activity, GlobalContext.get().get(), {}, {})
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        // Measuring and laying out at 600 px gives the cover a size, and Glide waits for a
        // target's size before it loads.
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        holder.itemView.layout(0, 0, 600, holder.itemView.measuredHeight)
        holder.loadThumbnail(image.absolutePath)
        waitUntil { holder.itemView.findViewById<ImageView>(ResourceIds.ivVideoCover).drawable != null }
    }
}
