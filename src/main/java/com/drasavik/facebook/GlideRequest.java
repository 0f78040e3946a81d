/*
 * Wraps Glide's RequestBuilder so that every chained option call keeps the GlideRequest type, and
 * callers can chain without casting. GlideRequests.as() builds each instance through the
 * package-private constructor. The overrides hand each call to RequestBuilder and cast the result
 * back to GlideRequest. Each cast holds only while the object super returns is a GlideRequest; any
 * other builder would raise ClassCastException at the call site.
 */
package com.drasavik.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Request builder returned by {@link GlideRequests}; every option returns this subtype.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  /**
   * Package-private, so instances come from GlideRequests.as(), which passes its Glide, itself as
   * the request manager, the requested resource class and its context.
   */
  GlideRequest(Glide glide, RequestManager requestManager,
                    Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * listener and the load overloads ignore the value super returns and always hand back this
   * instance, so the chain continues on this builder.
   */
  @Override
  public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> request) {
    super.listener(request);
    return this;
  }

  @Override
  public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> o) {
    // o may be any BaseRequestOptions, not only GlideRequestOptions, and its settings are merged
    // into this builder's options.
    return (GlideRequest<TranscodeType>) super.apply(o);
  }

  @Override
  public GlideRequest<TranscodeType> clone() {
    // The cast relies on the clone keeping this builder's runtime class, GlideRequest.
    return (GlideRequest<TranscodeType>) super.clone();
  }

  @Override
  public GlideRequest<TranscodeType> decode(Class<?> clazz) {
    return (GlideRequest<TranscodeType>) super.decode(clazz);
  }

  @Override
  public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  @Override
  public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.downsample(strategy);
  }

  @Override
  public GlideRequest<TranscodeType> load(Uri model) {
    super.load(model);
    return this;
  }

  @Override
  public GlideRequest<TranscodeType> load(Object model) {
    // Java picks this overload only when the static type of model is neither Uri nor String, so a
    // Uri held in an Object variable still lands here.
    super.load(model);
    return this;
  }

  @Override
  public GlideRequest<TranscodeType> load(String model) {
    super.load(model);
    return this;
  }

  @Override
  public GlideRequest<TranscodeType> centerInside() {
    return (GlideRequest<TranscodeType>) super.centerInside();
  }

  @Override
  public GlideRequest<TranscodeType> circleCrop() {
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }

  @Override
  public GlideRequest<TranscodeType> fitCenter() {
    return (GlideRequest<TranscodeType>) super.fitCenter();
  }

  /**
   * width and height are target sizes in pixels, so override(200, 100) decodes for a 200 by 100
   * target instead of the view's measured size.
   */
  @Override
  public GlideRequest<TranscodeType> override(int width, int height) {
    return (GlideRequest<TranscodeType>) super.override(width, height);
  }

  @Override
  public GlideRequest<TranscodeType> priority(Priority priority) {
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }

  /**
   * The type parameter Y ties value to the option's type, so a mismatched value fails to compile.
   */
  @Override
  public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value) {
    return (GlideRequest<TranscodeType>) super.set(option, value);
  }

  @Override
  public GlideRequest<TranscodeType> signature(Key key) {
    return (GlideRequest<TranscodeType>) super.signature(key);
  }

  /**
   * Glide accepts a percent from 0 to 1 and rejects values outside that range; 0.5 loads at half
   * the target width and height.
   */
  @Override
  public GlideRequest<TranscodeType> sizeMultiplier(float percent) {
    return (GlideRequest<TranscodeType>) super.sizeMultiplier(percent);
  }

  @Override
  public GlideRequest<TranscodeType> skipMemoryCache(boolean flag) {
    return (GlideRequest<TranscodeType>) super.skipMemoryCache(flag);
  }

  @Override
  public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.transform(transformation);
  }

  @Override
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
  }
}
