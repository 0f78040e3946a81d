/*
 * Request manager whose builders are GlideRequest and whose stored options are
 * GlideRequestOptions. Builders are created in as(), which Glide's asBitmap, asDrawable and load
 * paths reach through super; this makes the casts in those methods hold.
 */
package com.drasavik.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that hands out {@link GlideRequest} builders and wraps plain options
 * in {@link GlideRequestOptions}.
 */
public class GlideRequests extends RequestManager {

  public GlideRequests(
      Glide glide,
      Lifecycle lifecycle,
      RequestManagerTreeNode treeNode,
      Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  public GlideRequest<Drawable> loadUri(Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  public GlideRequest<Drawable> loadString(String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @Override
  protected void setRequestOptions(RequestOptions toAdd) {
    // Options that are already GlideRequestOptions pass through as given. Anything else is copied
    // into a new GlideRequestOptions through apply, so the stored options always have that
    // subtype.
    if (toAdd instanceof GlideRequestOptions) {
      super.setRequestOptions(toAdd);
    } else {
      super.setRequestOptions(new GlideRequestOptions().apply(toAdd));
    }
  }

  @Override
  public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
    // Passes this manager into the builder, so the requests it starts are tied to this manager's
    // lifecycle.
    return new GlideRequest<>(glide, this, resourceClass, context);
  }
}
