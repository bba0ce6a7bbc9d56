/*
 * Checks that Resolution compares both sizes in order, so 1080 by 1920 differs from 1920 by 1080,
 * that equal values hash alike, and that toString names x and y.
 */
package app.resolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ResolutionTest {

    @Test
    public void equalSizesAreEqualAndHashAlikeAndToStringNamesBoth() {
        assertEquals(new Resolution(1920, 1080), new Resolution(1920, 1080));
        assertEquals(new Resolution(1920, 1080).hashCode(), new Resolution(1920, 1080).hashCode());
        assertNotEquals(new Resolution(1080, 1920), new Resolution(1920, 1080));
        assertEquals("Resolution(x=1920, y=1080)", new Resolution(1920, 1080).toString());
    }
}
