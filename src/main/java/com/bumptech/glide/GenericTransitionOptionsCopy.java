/*
 * Static factories for transition options of any transcode type. Each one starts from a fresh
 * instance and sets exactly one choice: a transition from an int, from a TransitionFactory or from
 * a view property animator, or no transition at all. The options hold no state beyond that single
 * setting, so separate calls never affect each other.
 */
package com.bumptech.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.request.transition.TransitionFactory;
import com.bumptech.glide.request.transition.ViewPropertyTransition;

/**
 * Options of type {@link TransitionOptions} created through the static factory methods below.
 *
 * @param <TranscodeType> the type the options apply to.
 */
public final class GenericTransitionOptionsCopy<TranscodeType>
        extends TransitionOptions<GenericTransitionOptionsCopy<TranscodeType>, TranscodeType> {
    /**
     * Each factory starts from a fresh instance, so no state is shared between calls. The result of
     * the inherited setter is cast back to GenericTransitionOptionsCopy to keep the subtype.
     */
    @NonNull
    public static <TranscodeType> GenericTransitionOptionsCopy<TranscodeType> with(int value) {
        // The int goes to transition(int), which Glide takes as an animation resource id.
        return (GenericTransitionOptionsCopy) new GenericTransitionOptionsCopy<>().transition(value);
    }

    @NonNull
    public static <TranscodeType> GenericTransitionOptionsCopy<TranscodeType> with(@NonNull TransitionFactory<? super TranscodeType> factory) {
        return (GenericTransitionOptionsCopy) new GenericTransitionOptionsCopy<TranscodeType>().transition(factory);
    }

    @NonNull
    public static <TranscodeType> GenericTransitionOptionsCopy<TranscodeType> with(@NonNull ViewPropertyTransition.Animator animator) {
        return (GenericTransitionOptionsCopy) new GenericTransitionOptionsCopy<>().transition(animator);
    }

    @NonNull
    public static <TranscodeType> GenericTransitionOptionsCopy<TranscodeType> withNoTransition() {
        // dontTransition removes any transition, so loads using these options appear without
        // animation.
        return (GenericTransitionOptionsCopy) new GenericTransitionOptionsCopy<>().dontTransition();
    }
}
