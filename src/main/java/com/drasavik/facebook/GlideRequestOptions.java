/*
 * Mirrors Glide's RequestOptions with overrides that cast each chained result back to
 * GlideRequestOptions, so option chains built on it keep this type.
 * GlideRequests.setRequestOptions copies any other RequestOptions into a new instance of this
 * class through apply(), which is why apply must return this subtype. Each cast holds only while
 * super returns a GlideRequestOptions.
 */
package com.drasavik.facebook;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options used by the app's Glide requests; every option returns this subtype.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {

  @Override
  public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
    return (GlideRequestOptions) super.set(option, value);
  }

  @Override
  public GlideRequestOptions signature(Key key) {
    return (GlideRequestOptions) super.signature(key);
  }

  @Override
  public GlideRequestOptions sizeMultiplier(float percent) {
    // percent scales the target size, so 0.25 on a 400 by 400 target decodes for 100 by 100.
    return (GlideRequestOptions) super.sizeMultiplier(percent);
  }

  @Override
  public GlideRequestOptions skipMemoryCache(boolean flag) {
    return (GlideRequestOptions) super.skipMemoryCache(flag);
  }

  @Override
  public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
    return (GlideRequestOptions) super.transform(transformation);
  }

  @Override
  public GlideRequestOptions useAnimationPool(boolean flag) {
    return (GlideRequestOptions) super.useAnimationPool(flag);
  }

  @Override
  public GlideRequestOptions apply(BaseRequestOptions<?> o) {
    // GlideRequests calls this on a fresh instance to copy a plain RequestOptions into this
    // subtype.
    return (GlideRequestOptions) super.apply(o);
  }

  @Override
  public GlideRequestOptions centerCrop() {
    return (GlideRequestOptions) super.centerCrop();
  }

  @Override
  public GlideRequestOptions clone() {
    // The cast relies on the copy keeping this class as its runtime type.
    return (GlideRequestOptions) super.clone();
  }

  @Override
  public GlideRequestOptions decode(Class<?> clazz) {
    return (GlideRequestOptions) super.decode(clazz);
  }

  @Override
  public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideRequestOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public GlideRequestOptions downsample(DownsampleStrategy strategy) {
    return (GlideRequestOptions) super.downsample(strategy);
  }

  /**
   * Unlike the other overrides, this ignores what super.lock() returns and always hands back this
   * instance.
   */
  @Override
  public GlideRequestOptions lock() {
    // Once locked, Glide rejects further option changes on this instance, so later tweaks must go
    // on a clone().
    super.lock();
    return this;
  }

  @Override
  public GlideRequestOptions centerInside() {
    return (GlideRequestOptions) super.centerInside();
  }

  @Override
  public GlideRequestOptions circleCrop() {
    return (GlideRequestOptions) super.circleCrop();
  }

  @Override
  public GlideRequestOptions fitCenter() {
    return (GlideRequestOptions) super.fitCenter();
  }

  @Override
  public GlideRequestOptions override(int width, int height) {
    // Sets a fixed target of width by height pixels in place of the target's own measured size.
    return (GlideRequestOptions) super.override(width, height);
  }

  @Override
  public GlideRequestOptions priority(Priority priority) {
    return (GlideRequestOptions) super.priority(priority);
  }
}
