package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import c.b.a.CheckResult;
import c.b.a.DrawableRes;
import c.b.a.FloatRange;
import c.b.a.IntRange;
import c.b.a.NonNull;
import c.b.a.Nullable;
import c.b.a.RawRes;

import app.glide.Glide;
import app.glide.Priority;
import app.glide.RequestBuilder;
import app.glide.RequestManager;
import app.glide.TransitionOptions;
import f.c.a.v.DecodeFormat;
import f.c.a.v.Key;
import f.c.a.v.Option;
import f.c.a.v.Transformation;
import f.c.a.v.p.DiskCacheStrategy;
import f.c.a.v.r.c.n_2;
import f.c.a.z.RequestListener;
import f.c.a.z.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Typed request builder. Every option method stores its result in P as a GlideRequestOptions and
 * returns this same builder, so options can be chained without losing the GlideRequest type. The
 * builder is changed in place, so when one base request feeds several loads, call clone() before
 * setting options on each branch.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  public GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Copies state from another builder under a new transcode class. y() relies on this to turn this
   * request into a File request.
   */
  public GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
    // Reuse the mutable options when they are already GlideRequestOptions, else copy them into one
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).transform(transformation);
    } else {
      // The else branch first copies P into a fresh GlideRequestOptions through apply, so the
      // typed option call has a receiver of that class. Every option method below repeats this
      // two-way pattern, and both branches must call the same option with the same arguments.
      P = new GlideRequestOptions().apply(P).transform(transformation);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> frame(@IntRange(from = 0L) long frameTime) {
    // frame is declared for a non-negative time. Nothing here checks it; the value goes unchanged
    // to GlideRequestOptions.
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).frame(frameTime);
    } else {
      P = new GlideRequestOptions().apply(P).frame(frameTime);
    }
    return this;
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<File> y() {
    // Builds a File-typed request from this builder, then applies Z to that new request before
    // returning it.
    return new GlideRequest<>(File.class, this).apply(Z);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transformWith(@NonNull DecodeFormat format) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).transformWith(format);
    } else {
      P = new GlideRequestOptions().apply(P).transformWith(format);
    }
    return this;
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> J(@Nullable RequestListener<TranscodeType> listener) {
    // This override and the other super-delegating ones only narrow the return type so the chain
    // stays a GlideRequest. Each cast throws ClassCastException if super returns a builder of
    // another class.
    return (GlideRequest<TranscodeType>) super.J(listener);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
    // Every load overload keeps the GlideRequest type, so the option methods of this class stay
    // reachable after the model is set.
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
    return (GlideRequest<TranscodeType>) super.load(resourceId);
  }

  /**
   * @deprecated 已经弃用, 请不要使用
   */
  @Override
  @CheckResult
  @Deprecated
  public GlideRequest<TranscodeType> load(@Nullable URL url) {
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
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).dontAnimate(flag);
    } else {
      P = new GlideRequestOptions().apply(P).dontAnimate(flag);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerCrop() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).centerCrop();
    } else {
      P = new GlideRequestOptions().apply(P).centerCrop();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fitCenter() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).fitCenter();
    } else {
      P = new GlideRequestOptions().apply(P).fitCenter();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerInside() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).centerInside();
    } else {
      P = new GlideRequestOptions().apply(P).centerInside();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> circleCrop() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).circleCrop();
    } else {
      P = new GlideRequestOptions().apply(P).circleCrop();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public <T> GlideRequest<TranscodeType> setTransform(@NonNull Class<T> resourceClass,
      @NonNull Transformation<T> transformation) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).setTransform(resourceClass, transformation);
    } else {
      P = new GlideRequestOptions().apply(P).setTransform(resourceClass, transformation);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> override(int size) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).override(size);
    } else {
      P = new GlideRequestOptions().apply(P).override(size);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> override(int width, int height) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).override(width, height);
    } else {
      P = new GlideRequestOptions().apply(P).override(width, height);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).placeholder(resourceId);
    } else {
      P = new GlideRequestOptions().apply(P).placeholder(resourceId);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).placeholder(drawable);
    } else {
      P = new GlideRequestOptions().apply(P).placeholder(drawable);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).priority(priority);
    } else {
      P = new GlideRequestOptions().apply(P).priority(priority);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public <T> GlideRequest<TranscodeType> setOption(@NonNull Option<T> option, @NonNull T value) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).setOption(option, value);
    } else {
      P = new GlideRequestOptions().apply(P).setOption(option, value);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> signature(@NonNull Key key) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).signature(key);
    } else {
      P = new GlideRequestOptions().apply(P).signature(key);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
    // multiplier is declared for 0.0 to 1.0. No check is made here; the value goes unchanged to
    // GlideRequestOptions.
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).sizeMultiplier(multiplier);
    } else {
      P = new GlideRequestOptions().apply(P).sizeMultiplier(multiplier);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).skipMemoryCache(skip);
    } else {
      P = new GlideRequestOptions().apply(P).skipMemoryCache(skip);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).theme(theme);
    } else {
      P = new GlideRequestOptions().apply(P).theme(theme);
    }
    return this;
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
    return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> d0(@Nullable RequestBuilder<TranscodeType> request) {
    return (GlideRequest<TranscodeType>) super.d0(request);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> a(@Nullable RequestListener<TranscodeType> listener) {
    return (GlideRequest<TranscodeType>) super.a(listener);
  }

  @Override
  @NonNull
  @CheckResult
  @SafeVarargs
  public final GlideRequest<TranscodeType> thumbnail(
      @Nullable RequestBuilder<TranscodeType>... requests) {
    return (GlideRequest<TranscodeType>) super.thumbnail(requests);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> apply(@NonNull RequestOptions requestOptions) {
    return (GlideRequest<TranscodeType>) super.apply(requestOptions);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> timeout(@IntRange(from = 0L) int timeout) {
    // timeout is declared as non-negative, but it is passed through without a check.
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).timeout(timeout);
    } else {
      P = new GlideRequestOptions().apply(P).timeout(timeout);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).optionalCenterCrop();
    } else {
      P = new GlideRequestOptions().apply(P).optionalCenterCrop();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).optionalTransform(transformation);
    } else {
      P = new GlideRequestOptions().apply(P).optionalTransform(transformation);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public <T> GlideRequest<TranscodeType> addTransform(@NonNull Class<T> resourceClass,
      @NonNull Transformation<T> transformation) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).addTransform(resourceClass, transformation);
    } else {
      P = new GlideRequestOptions().apply(P).addTransform(resourceClass, transformation);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalFitCenter() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).optionalFitCenter();
    } else {
      P = new GlideRequestOptions().apply(P).optionalFitCenter();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterInside() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).optionalCenterInside();
    } else {
      P = new GlideRequestOptions().apply(P).optionalCenterInside();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).transforms(transformations);
    } else {
      P = new GlideRequestOptions().apply(P).transforms(transformations);
    }
    return this;
  }

  @Override
  @CheckResult
  public GlideRequest<TranscodeType> clone() {
    // Only narrows the type of super.clone(). Because the option methods mutate and return this
    // builder, clone() is the way to fork one request into independent variants.
    return (GlideRequest<TranscodeType>) super.clone();
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transition(
      @NonNull TransitionOptions<?, ? super TranscodeType> options) {
    return (GlideRequest<TranscodeType>) super.transition(options);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> dontTransitionTo(@NonNull Class<?> resourceClass) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).dontTransitionTo(resourceClass);
    } else {
      P = new GlideRequestOptions().apply(P).dontTransitionTo(resourceClass);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).onlyRetrieveFromCache(flag);
    } else {
      P = new GlideRequestOptions().apply(P).onlyRetrieveFromCache(flag);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> dontTransition() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).dontTransition();
    } else {
      P = new GlideRequestOptions().apply(P).dontTransition();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).useAnimationPool(flag);
    } else {
      P = new GlideRequestOptions().apply(P).useAnimationPool(flag);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).diskCacheStrategy(strategy);
    } else {
      P = new GlideRequestOptions().apply(P).diskCacheStrategy(strategy);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> skipDiskCache() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).skipDiskCache();
    } else {
      P = new GlideRequestOptions().apply(P).skipDiskCache();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> onlyRetrieveFromDisk() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).onlyRetrieveFromDisk();
    } else {
      P = new GlideRequestOptions().apply(P).onlyRetrieveFromDisk();
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> decodeWith(@NonNull n_2 strategy) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).decodeWith(strategy);
    } else {
      P = new GlideRequestOptions().apply(P).decodeWith(strategy);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).encodeFormat(format);
    } else {
      P = new GlideRequestOptions().apply(P).encodeFormat(format);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> encodeQuality(@IntRange(from = 0L, to = 100L) int quality) {
    // quality is declared for 0 to 100 and is passed on unchecked.
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).encodeQuality(quality);
    } else {
      P = new GlideRequestOptions().apply(P).encodeQuality(quality);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).error(resourceId);
    } else {
      P = new GlideRequestOptions().apply(P).error(resourceId);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).error(drawable);
    } else {
      P = new GlideRequestOptions().apply(P).error(drawable);
    }
    return this;
  }

  @Override
  @NonNull
  public GlideRequest<TranscodeType> x(@Nullable RequestBuilder<TranscodeType> request) {
    return (GlideRequest<TranscodeType>) super.x(request);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).fallback(resourceId);
    } else {
      P = new GlideRequestOptions().apply(P).fallback(resourceId);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).fallback(drawable);
    } else {
      P = new GlideRequestOptions().apply(P).fallback(drawable);
    }
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallbackOnNull() {
    if (z() instanceof GlideRequestOptions) {
      P = ((GlideRequestOptions) z()).fallbackOnNull();
    } else {
      P = new GlideRequestOptions().apply(P).fallbackOnNull();
    }
    return this;
  }
}
