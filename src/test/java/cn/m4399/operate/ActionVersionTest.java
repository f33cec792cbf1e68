/*
 * Pins ActionLauncher.compareVersion: parts compare as integers, missing trailing parts count as
 * zero, and an empty minimum ranks below any version.
 */
package cn.m4399.operate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The game-box version rule a "box" action checks against its min_box_version. */
public class ActionVersionTest {
    @Test
    public void partsCompareAsNumbers() {
        // As numbers 10 > 9, where a text comparison would put 1.10 before 1.9.
        assertEquals(1, ActionLauncher.compareVersion("1.10", "1.9"));
        assertEquals(-1, ActionLauncher.compareVersion("7.2.1", "7.3"));
    }

    @Test
    public void missingTrailingPartsCountAsZero() {
        assertEquals(0, ActionLauncher.compareVersion("1.2", "1.2.0"));
        assertEquals(1, ActionLauncher.compareVersion("1.2.1", "1.2"));
        // The extra .1 makes the second version larger, although 1.2 and 1.2.0 tie.
        assertEquals(-1, ActionLauncher.compareVersion("1.2", "1.2.0.1"));
    }

    @Test
    public void anEmptyMinimumAlwaysPasses() {
        assertEquals(1, ActionLauncher.compareVersion("3.8.1", ""));
    }
}
