/*
 * Exercises PasteLinkFragment inside HomeActivity against a LocalServer that answers each path
 * from the pages map. A test puts HTML or bytes under a path, pastes the server URL with paste(),
 * waits with waitUntil until the DownloadOptionBottomSheet has a view, and then checks the URLs
 * the sheet was given. setUp runs before each test with a paid user and a stored c_user cookie.
 */
package com.drasavik.facebook.ui.pasteLink

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.galrolio.lib_power_video_playuer.PowerVideoPlayerActivity
import com.drasavik.facebook.LocalServer
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.downloadoption.DownloadOptionBottomSheet
import com.drasavik.facebook.idleFor
import com.drasavik.facebook.launchHome
import com.drasavik.facebook.prefs
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.viewModel
import com.drasavik.facebook.waitUntil
import com.drasavik.fb.hd.nologin.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasteLinkTest {
    /**
     * Filled after the server starts, because page bodies embed server.url. The server must
     * therefore read the map on each request.
     */
    private val pages = mutableMapOf<String, ByteArray>()
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        prefs().edit().putBoolean("is_free_user", false).putString("cookie", "c_user=7").commit()
        // Granted before launchHome, so the activity already holds both storage permissions when
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        home = launchHome()
    }

    /**
     * Looked up on each call; single() throws unless exactly one PasteLinkFragment is attached.
     */
    private fun view() = home.supportFragmentManager.fragments.filterIsInstance<PasteLinkFragment>().single().requireView()

    private fun sheet() = home.supportFragmentManager.findFragmentByTag("DownloadOptionsFragment") as DownloadOptionBottomSheet?

    private fun paste(link: String) {
        view().findViewById<EditText>(R.id.tfLink).setText(link)
        view().findViewById<View>(R.id.btnGetVideoLink).performClick()
    }

    @Test
    fun aFacebookPageOpensTheSheetWithBothQualitiesAndSdStartsTheDownload() = LocalServer(pages).use { server ->
        pages["/facebook.com/watch"] = ("<html><head><meta property=\"og:image\" content=\"${server.url("/cover.jpg")}\"></head><body><script>" +
            "{\"hd_src\":\"${server.url("/hd.mp4").replace("/", "\\/")}\",\"sd_src\":\"${server.url("/sd.mp4").replace("/", "\\/")}\",\"x\":1}" +
            "</script></body></html>").toByteArray()
        // The file is 2048 bytes, so the download wait below ends once the saved file reaches that
        // length.
        pages["/sd.mp4"] = ByteArray(2048) { it.toByte() }
        paste(server.url("/facebook.com/watch"))
        waitUntil { sheet()?.view != null }
        val sheet = sheet()!!
        // hd_src and sd_src were served with slashes escaped as \/, so matching server.url shows
        // that the extraction unescapes them. The cover comes from og:image.
        assertEquals(server.url("/sd.mp4"), sheet.sdUrl)
        assertEquals(server.url("/hd.mp4"), sheet.hdUrl)
        assertEquals(server.url("/cover.jpg"), sheet.coverUrl)
        // The cookie written in setUp is sent with the page request.
        assertTrue(server.cookies.contains("c_user=7"))

        sheet.requireView().findViewById<View>(ResourceIds.btnSD).performClick()
        assertEquals(home.getString(R.string.start_downloading), ShadowToast.getTextOfLatestToast())
        assertEquals(server.url("/sd.mp4"), home.viewModel().videoFilesLiveData.value!!.first().videoUrl)
        // The download finishes later, so the test polls until the file holds all 2048 bytes.
        waitUntil { home.viewModel().videoFilesLiveData.value!!.first().let { java.io.File(it.filePath).length() == 2048L } }
    }

    @Test
    fun anInstagramPostOpensTheSheetAndAPrivateProfileAsksForALogin() = LocalServer(pages).use { server ->
        pages["/instagram.com/p/1"] = ("<html><head><title>Clip</title><meta property=\"og:type\" content=\"video\">" +
            "<meta property=\"og:video\" content=\"${server.url("/ig.mp4")}\"></head></html>").toByteArray()
        pages["/instagram.com/private"] = "<html><a href=\"/accounts/login/?source=private_profile\">Log in</a></html>".toByteArray()
        paste(server.url("/instagram.com/p/1"))
        waitUntil { sheet()?.view != null }
        // For the Instagram post, the og:video URL ends up as the SD link.
        assertEquals(server.url("/ig.mp4"), sheet()!!.sdUrl)
        sheet()!!.dismiss()

        paste(server.url("/instagram.com/private"))
        // A page linking to the private-profile login gives a dialog instead of the sheet. Its
        // positive button moves the pager to tab 0, the Facebook tab.
        waitUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        val login = ShadowDialog.getLatestDialog() as MaterialDialog
        login.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(0, home.findViewById<ViewPager>(R.id.viewpager).currentItem)
    }

    @Test
    fun otherLinksAreRefusedAndAPageWithoutVideoStillOpensTheSheet() = LocalServer(pages).use { server ->
        paste("https://example.com/watch")
        // The refusal shows both as the field error and as a toast, and no sheet is added.
        assertEquals(home.getString(R.string.video_url_is_not_valid), view().findViewById<TextInputLayout>(R.id.textInputLayout).error)
        assertEquals(home.getString(R.string.video_url_is_not_valid), ShadowToast.getTextOfLatestToast())
        assertNull(sheet())

        pages["/facebook.com/nothing"] = "<html><body>No video here</body></html>".toByteArray()
        paste(server.url("/facebook.com/nothing"))
        waitUntil { sheet()?.view != null }
        // The sheet opens with sdUrl empty, not null, when the page has no sd_src.
        assertEquals("", sheet()!!.sdUrl)
    }

    @Test
    fun theCopiedLinkCardShowsTheLinkAndPasteRunsTheExtraction() = LocalServer(pages).use { server ->
        pages["/facebook.com/copied"] = "<html><body>\"sd_src\":\"${server.url("/c.mp4")}\",</body></html>".toByteArray()
        val link = server.url("/facebook.com/copied")
        // Setting copiedLink directly skips the clipboard; 1500 ms of looper time lets the card
        // show it.
        home.viewModel().copiedLink.value = link
        idleFor(1500)
        assertEquals(link, view().findViewById<TextView>(R.id.tvLinkCopied).text.toString())
        assertEquals(View.VISIBLE, view().findViewById<View>(R.id.cardPasteLink).visibility)

        // Paste copies the link into the field and also starts the extraction, so the sheet
        // follows without pressing btnGetVideoLink.
        view().findViewById<View>(R.id.btnPaste).performClick()
        assertEquals(link, view().findViewById<EditText>(R.id.tfLink).text.toString())
        waitUntil { sheet()?.view != null }
        // Here sd_src sits unescaped in plain body text, outside any script, and is still found.
        assertEquals(server.url("/c.mp4"), sheet()!!.sdUrl)
    }

    @Test
    fun openFacebookOffersTheStoreHowToUseShowsAnAdForFreeUsersAndThePreviewPlays() = LocalServer(pages).use { server ->
        view().findViewById<View>(R.id.btnOpenFacebook).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The positive button of the dialog from Open Facebook starts the Play Store page of the
        // Facebook app.
        assertEquals("market://details?id=com.facebook.katana", shadowOf(home).nextStartedActivity.dataString)

        // Switched to free after launch. The how-to-use dialog reads the flag when it opens, and
        // for a free user it holds one native ad.
        prefs().edit().putBoolean("is_free_user", true).commit()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<PasteLinkFragment>().single()
        fragment.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.menu_how_to_use))
        idleFor(100)
        val howTo = (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
        assertEquals(1, howTo.findViewById<android.view.ViewGroup>(R.id.nativeAdContainer).childCount)

        pages["/facebook.com/preview"] = "<html><body>\"sd_src\":\"${server.url("/p.mp4")}\",</body></html>".toByteArray()
        paste(server.url("/facebook.com/preview"))
        waitUntil { sheet()?.view != null }
        // Play on the sheet opens PowerVideoPlayerActivity with the SD URL as VIDEO_PATH.
        sheet()!!.requireView().findViewById<View>(ResourceIds.ivActionPlay).performClick()
        val play = shadowOf(home).nextStartedActivity
        assertEquals(PowerVideoPlayerActivity::class.java.name, play.component!!.className)
        assertEquals(server.url("/p.mp4"), play.getStringExtra("VIDEO_PATH"))
    }
}
