/*
 * key feeds a new transform's disk cache key into a fresh SHA-256 digest and returns the hash, so
 * two calls compare exactly what each transform wrote.
 */
package app.video;

import app.config.Dimensions;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The disk cache tells circle images of different sizes apart, and finds one size again. */
public class CircleResizeTransformTest {

    private static byte[] key(int width, int height) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        new CircleResizeTransform(new Dimensions(width, height)).updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void cacheKeyFollowsTheSize() throws Exception {
        assertFalse(Arrays.equals(key(100, 100), key(200, 200)));
        // Two separate instances of size 100x100 must give the same hash, so the key depends on
        // the size and not on the instance.
        assertTrue(Arrays.equals(key(100, 100), key(100, 100)));
    }
}
