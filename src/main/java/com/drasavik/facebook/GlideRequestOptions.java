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

  /**
   * Each override only narrows the return type so chained calls keep this subtype. Each cast
   * assumes super returns this object or a copy of the same class.
   */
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
    return (GlideRequestOptions) super.sizeMultiplier(percent);
  }

  @Override
  public GlideRequestOptions f0(boolean flag) {
    return (GlideRequestOptions) super.f0(flag);
  }

  @Override
  public GlideRequestOptions g0(Transformation<Bitmap> transformation) {
    return (GlideRequestOptions) super.g0(transformation);
  }

  @Override
  public GlideRequestOptions k0(boolean flag) {
    return (GlideRequestOptions) super.k0(flag);
  }

  @Override
  public GlideRequestOptions apply(BaseRequestOptions<?> o) {
    return (GlideRequestOptions) super.apply(o);
  }

  @Override
  public GlideRequestOptions c() {
    return (GlideRequestOptions) super.c();
  }

  /**
   * Object.clone keeps the runtime class, so the copy can be cast back to GlideRequestOptions.
   */
  @Override
  public GlideRequestOptions clone() {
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
   * Unlike the other overrides, this ignores what super.Q() returns and always hands back this
   * instance.
   */
  @Override
  public GlideRequestOptions Q() {
    super.Q();
    return this;
  }

  @Override
  public GlideRequestOptions R() {
    return (GlideRequestOptions) super.R();
  }

  @Override
  public GlideRequestOptions S() {
    return (GlideRequestOptions) super.S();
  }

  @Override
  public GlideRequestOptions T() {
    return (GlideRequestOptions) super.T();
  }

  @Override
  public GlideRequestOptions override(int width, int height) {
    return (GlideRequestOptions) super.override(width, height);
  }

  @Override
  public GlideRequestOptions priority(Priority priority) {
    return (GlideRequestOptions) super.priority(priority);
  }
}
