/*
 * Checks IsotopeFilter, built with 0.1, on masses whose fraction is near, or half a unit from,
 * what their size expects.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IsotopeFilterTest {
    private final IsotopeFilter filter = new IsotopeFilter(0.1);

    @Test
    void peptideMassesPassAcrossTheWrapAround() {
        assertTrue(filter.matches(1000.49));
        // expected defect ~1.0001 wraps to ~0.0001; measured 0.98 and 0.01 are both close to it
        assertTrue(filter.matches(2040.98));
        assertTrue(filter.matches(2041.01));
    }

    /**
     * At mass 1000 the expected fraction is near 0.49 and at 2040 it is near 0, so 0.99 and 0.49
     * are each about 0.5 off.
     */
    @Test
    void massHalfAUnitOffIsRefused() {
        assertFalse(filter.matches(1000.99));
        assertFalse(filter.matches(2040.49));
    }
}
