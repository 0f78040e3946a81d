/*
 * FacebookParser must turn escaped JSON sources in page HTML into plain URLs with the og:image
 * cover. InstaParser must read og:video from a LocalServer page with a null session.
 * HtmlUtils.extractGroup gives "" for no match and for null.
 */
package com.drasavik.facebook.nativead

import com.drasavik.facebook.LocalServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    @Test
    fun facebookSourcesAreUnescapedAndDecoded() = runBlocking {
        val html = """<meta property="og:image" content="https://img.example/c.jpg">""" +
            """{"hd_src":"https:\\/\\/video.example\\/hd.mp4?k=%2Fa","sd_src":"https:\/\/video.example\/sd.mp4?x=1\u00253D2%26y=3","z":0}"""
        val videos = FacebookParser.extractVideoUrl(null, "https://www.facebook.com/v", html)
        assertEquals(listOf("sd", "hd"), videos.keys.toList())
        assertEquals("https://video.example/sd.mp4?x=1=2&y=3", videos["sd"]!!.videoUrl)
        assertEquals("https://video.example/hd.mp4?k=/a", videos["hd"]!!.videoUrl)
        assertEquals("https://img.example/c.jpg", videos["hd"]!!.imageUrl)
    }

    @Test
    fun anInstagramPageIsReadWithoutASession() = LocalServer(mapOf("/p" to ("<html><head><meta property=\"og:type\" content=\"video\">" +
        "<meta property=\"og:video\" content=\"https://video.example/ig.mp4\"></head></html>").toByteArray())).use { server ->
        assertEquals("https://video.example/ig.mp4", runBlocking { InstaParser.getItemDetailFromUrl(server.url("/p"), null) }.videoUrl)
    }

    @Test
    fun extractGroupGivesAnEmptyStringWhenNothingMatches() {
        assertEquals("", HtmlUtils.extractGroup("no link here", "(https?)://\\S+"))
        assertEquals("", HtmlUtils.extractGroup(null, "(https?)://\\S+"))
    }
}
