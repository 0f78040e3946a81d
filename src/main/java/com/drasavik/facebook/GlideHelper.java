package com.drasavik.facebook;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry points that hand out the app's {@link GlideRequests}.
 */
public final class GlideHelper {

  /**
   * The cast throws ClassCastException unless Glide.with hands back a GlideRequests.
   */
  public static GlideRequests withContext(Context context) {
    return (GlideRequests) Glide.with(context);
  }

  /**
   * The same cast rule as withContext applies here.
   */
  public static GlideRequests withActivity(androidx.fragment.app.FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }
}
