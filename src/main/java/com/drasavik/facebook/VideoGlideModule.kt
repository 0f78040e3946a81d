/*
 * Marks the app's Glide module so Glide's annotation processor generates its API; no options are
 * overridden.
 */
package com.drasavik.facebook

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class VideoGlideModule : AppGlideModule()
