/*
 * Glide request builder subclass that overrides or adds option and model setters so that each one
 * returns GlideRequest rather than the base RequestBuilder type. Every method passes its argument
 * to one RequestBuilder or BaseRequestOptions method and casts the result back, and the class adds
 * no fields of its own. Several setters call a base method whose name differs from their own, so
 * the super call, not the setter's name, shows which option is set. GlideRequests creates these
 * builders, and getDownloadOnlyRequest turns one into a File request through the copying
 * constructor.
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.BaseRequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Typed request builder. Every option method sets the option on this builder through super and
 * returns this same builder, so options can be chained without losing the GlideRequest type. The
 * builder is changed in place, so when one base request feeds several loads, call clone() before
 * setting options on each branch.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  /**
   * Used by GlideRequests.as, which passes its Glide instance, itself as the manager, the resource
   * class to produce and its context.
   */
  public GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Copies state from another builder under a new transcode class. getDownloadOnlyRequest() relies on this to turn this
   * request into a File request.
   */
  public GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
    // Applies the Bitmap transformation as a required one. The cast assumes super returns a
    // GlideRequest; any other type would raise ClassCastException at runtime.
    return (GlideRequest<TranscodeType>) super.transform(transformation);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> frame(@IntRange(from = 0L) long frameTime) {
    // frame is declared for a non-negative time. Nothing here checks it; the value goes unchanged
    // to super.
    return (GlideRequest<TranscodeType>) super.frame(frameTime);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<File> getDownloadOnlyRequest() {
    // Builds a File-typed request from this builder, then applies DOWNLOAD_ONLY_OPTIONS to that new
    // request before returning it.
    return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transformWith(@NonNull DecodeFormat format) {
    // Sets the decode format through super.format, for example DecodeFormat.PREFER_RGB_565 to
    // decode with fewer bytes per pixel.
    return (GlideRequest<TranscodeType>) super.format(format);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
    // Replaces any listeners already set with this one; use addListener to keep the earlier ones.
    return (GlideRequest<TranscodeType>) super.listener(listener);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
    // Each load overload sets the model, and a later load call on the same builder replaces the
    // earlier model.
    return (GlideRequest<TranscodeType>) super.load(bitmap);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.load(drawable);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable File file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable @RawRes @DrawableRes Integer resourceId) {
    // The id may name a raw or a drawable resource, as the annotations declare.
    return (GlideRequest<TranscodeType>) super.load(resourceId);
  }

  /**
   * @deprecated 已经弃用, 请不要使用
   */
  @Override
  @CheckResult
  @Deprecated
  public GlideRequest<TranscodeType> load(@Nullable URL url) {
    // Passes the URL unchanged to the deprecated base overload; unlike the other load overloads it
    // carries no @NonNull.
    return (GlideRequest<TranscodeType>) super.load(url);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable byte[] bytes) {
    return (GlideRequest<TranscodeType>) super.load(bytes);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Object model) {
    // Accepts a model of any type, and Glide picks the loader from the model's class when the load
    // runs.
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable String string) {
    return (GlideRequest<TranscodeType>) super.load(string);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> dontAnimate(boolean flag) {
    // Sets only the unlimited source generators pool flag through super; animation settings are
    // left as they are.
    return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerCrop() {
    // centerCrop, fitCenter, centerInside and circleCrop are required transformations; the
    // optional variants further down skip resource types the transformation cannot handle.
    return (GlideRequest<TranscodeType>) super.centerCrop();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fitCenter() {
    return (GlideRequest<TranscodeType>) super.fitCenter();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerInside() {
    return (GlideRequest<TranscodeType>) super.centerInside();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> circleCrop() {
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }

  @NonNull
  @CheckResult
  public <T> GlideRequest<TranscodeType> setTransform(@NonNull Class<T> resourceClass,
      @NonNull Transformation<T> transformation) {
    // Registers the transformation for one resource class only, as a required transformation.
    return (GlideRequest<TranscodeType>) super.transform(resourceClass, transformation);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> override(int size) {
    // Sets both width and height to size, so override(200) asks for a 200x200 result.
    return (GlideRequest<TranscodeType>) super.override(size);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> override(int width, int height) {
    // Width and height are in pixels and are used in place of the target's own size.
    return (GlideRequest<TranscodeType>) super.override(width, height);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
    // Shown while the load runs; this overload takes a drawable resource id, and the next one
    // takes a Drawable.
    return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.placeholder(drawable);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }

  @NonNull
  @CheckResult
  public <T> GlideRequest<TranscodeType> setOption(@NonNull Option<T> option, @NonNull T value) {
    // Stores the value for the option on this builder; setting the same option again replaces the
    // earlier value.
    return (GlideRequest<TranscodeType>) super.set(option, value);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> signature(@NonNull Key key) {
    // The key becomes part of the cache key, so a new signature makes lookups for earlier cached
    // results miss.
    return (GlideRequest<TranscodeType>) super.signature(key);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
    // multiplier is declared for 0.0 to 1.0. No check is made here; the value goes unchanged to
    // super.
    return (GlideRequest<TranscodeType>) super.sizeMultiplier(multiplier);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
    // With true, the memory cache is bypassed for this request.
    return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) {
    return (GlideRequest<TranscodeType>) super.theme(theme);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
    // Loads the same model at this fraction of the target size as a thumbnail; 0.25 on a 400x400
    // target asks for 100x100.
    return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> request) {
    // Runs the given request alongside this one and shows its result until the main request
    // finishes.
    return (GlideRequest<TranscodeType>) super.thumbnail(request);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener) {
    // Adds to the listeners already set instead of replacing them.
    return (GlideRequest<TranscodeType>) super.addListener(listener);
  }

  @Override
  @NonNull
  @CheckResult
  @SafeVarargs
  public final GlideRequest<TranscodeType> thumbnail(
      @Nullable RequestBuilder<TranscodeType>... requests) {
    // Declared final because @SafeVarargs is allowed only on final, static or private methods and
    // on constructors.
    return (GlideRequest<TranscodeType>) super.thumbnail(requests);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> requestOptions) {
    // Merges the given options into this builder; options set in requestOptions override those
    // already here.
    return (GlideRequest<TranscodeType>) super.apply(requestOptions);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> timeout(@IntRange(from = 0L) int timeout) {
    // Timeout in milliseconds, declared non-negative; no range check is made here.
    return (GlideRequest<TranscodeType>) super.timeout(timeout);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    // Optional variant: the crop applies where the resource type supports it and is skipped
    // otherwise, so the load does not fail on types the crop cannot handle.
    return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
  }

  @NonNull
  @CheckResult
  public <T> GlideRequest<TranscodeType> addTransform(@NonNull Class<T> resourceClass,
      @NonNull Transformation<T> transformation) {
    // Calls optionalTransform for the given resource class, so, unlike setTransform, the
    // transformation is optional rather than required.
    return (GlideRequest<TranscodeType>) super.optionalTransform(resourceClass, transformation);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>) super.optionalFitCenter();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>) super.optionalCenterInside();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
    // Applies all the transformations in array order, each one working on the previous one's
    // output.
    return (GlideRequest<TranscodeType>) super.transforms(transformations);
  }

  @Override
  @CheckResult
  public GlideRequest<TranscodeType> clone() {
    // Returns a separate copy; option changes made on the copy later do not affect this builder.
    return (GlideRequest<TranscodeType>) super.clone();
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transition(
      @NonNull TransitionOptions<?, ? super TranscodeType> options) {
    // Sets the transition played when the resource is shown; the options must accept this
    // builder's transcode type or a supertype of it.
    return (GlideRequest<TranscodeType>) super.transition(options);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> dontTransitionTo(@NonNull Class<?> resourceClass) {
    // Calls super.decode, which sets the resource class to decode into, such as Bitmap.class; no
    // transition is set.
    return (GlideRequest<TranscodeType>) super.decode(resourceClass);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
    // With true, the load fails instead of fetching from the source when the resource is not in a
    // cache.
    return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> dontTransition() {
    // Calls super.dontAnimate, which turns off the transition animation when the resource is
    // shown.
    return (GlideRequest<TranscodeType>) super.dontAnimate();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    // Controls which data, the original or the transformed, is written to and read from the disk
    // cache.
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> skipDiskCache() {
    // Calls super.dontTransform, which removes every transformation set so far; disk caching is
    // not changed.
    return (GlideRequest<TranscodeType>) super.dontTransform();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> onlyRetrieveFromDisk() {
    // Calls super.disallowHardwareConfig, so bitmaps are not decoded with the hardware bitmap
    // config; cache sources are not restricted.
    return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> decodeWith(@NonNull DownsampleStrategy strategy) {
    // Sets the DownsampleStrategy that scales the source toward the requested size while decoding.
    return (GlideRequest<TranscodeType>) super.downsample(strategy);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
    return (GlideRequest<TranscodeType>) super.encodeFormat(format);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> encodeQuality(@IntRange(from = 0L, to = 100L) int quality) {
    // Quality is declared as 0 to 100 and matters only for lossy formats such as JPEG; no range
    // check is made here.
    return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>) super.error(resourceId);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.error(drawable);
  }

  @Override
  @NonNull
  public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> request) {
    // Starts this request when the main one fails; unlike the other error overloads it has no
    // @CheckResult.
    return (GlideRequest<TranscodeType>) super.error(request);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
    // Shown when the model is null, in place of the error image.
    return (GlideRequest<TranscodeType>) super.fallback(resourceId);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.fallback(drawable);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallbackOnNull() {
    // Calls super.optionalCircleCrop, which crops to a circle where the resource type supports it;
    // no fallback image is set.
    return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
  }
}
