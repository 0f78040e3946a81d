package com.drasavik.facebook.ui.home

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.drasavik.facebook.browser.FacebookFragment
import com.drasavik.facebook.downloads.DownloadsFragment
import com.drasavik.facebook.ui.pasteLink.PasteLinkFragment
import com.drasavik.fb.hd.nologin.R

class HomePagerAdapter(private val appContext: Context, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments: HashMap<Int, Fragment> = HashMap()

    override fun getCount(): Int {
        // Must match the positions handled in getItem and getPageTitle: 0, 1, and everything else.
        return 3
    }

    override fun getItem(position: Int): Fragment {
        val fragment = when (position) {
            0 -> {
                FacebookFragment()
            }
            1 -> {
                PasteLinkFragment()
            }
            else -> {
                DownloadsFragment()
            }
        }
        // Each call creates a new fragment and overwrites any cached one at this position.
        fragments[position] = fragment

        return fragment
    }

    /**
     * Returns null for positions that getItem has not created or that destroyItem has since removed.
     */
    fun getCachedFragment(position: Int): Fragment? {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> "Facebook"
            1 -> appContext.getString(R.string.paste_link)
            else -> appContext.getString(R.string.download)
        }
    }

    override fun destroyItem(viewGroup: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(viewGroup, position, obj)
        // The cache entry is dropped only after super.destroyItem has run.
        fragments.remove(position)
    }

}
