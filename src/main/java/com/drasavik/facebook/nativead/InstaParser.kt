/*
 * Fetches a post page with Jsoup, sending the given session cookie, and turns its Open Graph meta
 * tags into a VideoEntity holding the title, the image and, for video posts, the video URL.
 * getItemDetailFromUrl makes the request and hands the parsed Document to the private reader.
 */
package com.drasavik.facebook.nativead

import com.drasavik.facebook.db.VideoEntity
import com.drasavik.facebook.ui.home.HomeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class InstaParser {
    companion object {
        private suspend fun getInstaItemFromDocument(doc: Document): VideoEntity {
            return withContext(Dispatchers.IO) {
                val item = VideoEntity()
                val html = doc.html()
                // A private-profile login link anywhere in the page throws HomeException before
                // any tags are read.
                val contain = html.contains("/accounts/login/?source=private_profile")
                if (contain) {
                    throw HomeException()
                }
                val title = doc.title()
                val postType = doc.select("meta[property=og:type]").attr("content")
                val imageUrl = doc.select("meta[property=og:image]").attr("content")
                val iosUrl = doc.select("meta[property=al:ios:url]").attr("content")
                // Missing tags give empty strings. videoUrl is filled only when og:type contains
                // "video", so "video" qualifies and "article" does not.
                val vidUrl = if (postType.contains("video")) {
                    doc.select("meta[property=og:video]").attr("content")
                } else {
                    ""
                }
                item.title= title
                item.imageUrl= imageUrl
                item.videoUrl = vidUrl
                return@withContext item
            }
        }
        suspend fun getItemDetailFromUrl(url: String?, sessionId: String?): VideoEntity {
           return withContext(Dispatchers.IO){
               try {
                   // The sessionid cookie is sent so pages the session can see are readable; no
                   // session is sent as an empty one. The timeout is in milliseconds.
                   val document =Jsoup.connect(url)
                       .userAgent("InstaSaver")
                       .timeout(5000)
                       .cookie("sessionid", sessionId ?: "")
                       .followRedirects(true).get()
                   getInstaItemFromDocument(document)
               }catch (e:Exception){
                   e.printStackTrace()
                   throw  e
               }
           }
        }
    }
}
