package f.c.a;

import androidx.annotation.NonNull;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.transition.TransitionFactory;
import com.bumptech.glide.request.transition.ViewPropertyTransition;

/**
 * Options of type {@link TransitionOptions} created through the static factory methods below.
 *
 * @param <TranscodeType> the type the options apply to.
 */
public final class e_2<TranscodeType>
        extends TransitionOptions<e_2<TranscodeType>, TranscodeType> {
    /**
     * Each factory starts from a fresh e_2, so no state is shared between calls. The result of the
     * inherited setter is cast back to e_2 to keep the subtype.
     */
    @NonNull
    public static <TranscodeType> e_2<TranscodeType> with(int value) {
        return (e_2) new e_2<>().transition(value);
    }

    @NonNull
    public static <TranscodeType> e_2<TranscodeType> with(@NonNull TransitionFactory<? super TranscodeType> factory) {
        return (e_2) new e_2<TranscodeType>().transition(factory);
    }

    @NonNull
    public static <TranscodeType> e_2<TranscodeType> with(@NonNull ViewPropertyTransition.Animator animator) {
        return (e_2) new e_2<>().transition(animator);
    }

    @NonNull
    public static <TranscodeType> e_2<TranscodeType> withNoTransition() {
        return (e_2) new e_2<>().dontTransition();
    }
}
