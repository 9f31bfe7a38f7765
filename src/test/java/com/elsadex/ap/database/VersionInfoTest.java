package com.elsadex.ap.database;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version rule of the dependency check: positive when the second version/build is the higher. */
public class VersionInfoTest {
    @Test
    public void comparesDottedVersionsNumericallyThenBuilds() {
        // Parts compare as numbers, so 10 ranks above 2.
        assertTrue(VersionInfo.compareVersion("1.2", null, "1.10", null) > 0);
        assertTrue(VersionInfo.compareVersion("2.0", null, "1.9", null) < 0);
        // Equal versions fall to the build, and any build outranks none.
        assertTrue(VersionInfo.compareVersion("1.2", "7", "1.2", "12") > 0);
        assertTrue(VersionInfo.compareVersion("1.2", "7", "1.2", null) < 0);
        // An extra trailing .0 part ranks higher.
        assertTrue(VersionInfo.compareVersion("1.2.3", null, "1.2.3.0", null) > 0);
    }
}
