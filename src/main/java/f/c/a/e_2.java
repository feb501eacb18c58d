package f.c.a;

import c.b.a.f0;

import f.c.a.z.l.g_2;
import f.c.a.z.l.j_2;

/**
 * Options of type {@link q} created through the static factory methods below.
 *
 * @param <TranscodeType> the type the options apply to.
 */
public final class e_2<TranscodeType>
        extends q<e_2<TranscodeType>, TranscodeType> {
    /**
     * Each factory starts from a fresh e_2, so no state is shared between calls. The result of the
     * inherited setter is cast back to e_2 to keep the subtype.
     */
    @f0
    public static <TranscodeType> e_2<TranscodeType> i(int value) {
        return (e_2) new e_2<>().f(value);
    }

    @f0
    public static <TranscodeType> e_2<TranscodeType> j(@f0 g_2<? super TranscodeType> factory) {
        return (e_2) new e_2<>().g(factory);
    }

    @f0
    public static <TranscodeType> e_2<TranscodeType> m(@f0 j_2.a animator) {
        return (e_2) new e_2<>().h(animator);
    }

    @f0
    public static <TranscodeType> e_2<TranscodeType> o() {
        return (e_2) new e_2<>().b();
    }
}
