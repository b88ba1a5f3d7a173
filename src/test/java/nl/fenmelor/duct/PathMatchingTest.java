/*
 * Unit tests, without a database or child process, of FileSpec's glob handling and of which paths
 * a Rule applies to.
 */
package nl.fenmelor.duct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;

import nl.fenmelor.util.CollUtil;

import org.junit.Test;

/**
 * The path rules that make and the listing commands rest on.
 */
public class PathMatchingTest {

    @Test
    public void intersectGlobWithPath() {
        // An empty glob gives the path back; a trailing slash is dropped, and when one of glob and
        // path is a prefix of the other the more specific one is returned.
        assertEquals("/nrc/2015", FileSpec.intersectGlobWithPath("", "/nrc/2015"));
        assertEquals("/nrc/2015/06", FileSpec.intersectGlobWithPath("/nrc/*", "/nrc/2015/06/"));
        assertEquals("/nrc/2015/*.xml", FileSpec.intersectGlobWithPath("/nrc/2015/*.xml", "/nrc"));
        assertEquals("/nrc/a.xml", FileSpec.intersectGlobWithPath("/nrc/?.xml", "/nrc/a.xml"));
        // Only '*' and '?' are wildcards
        assertEquals("/nrc/a(1)+[2$.xml", FileSpec.intersectGlobWithPath("/nrc/a(1)+[2$.xml", "/nrc/a(1)+[2$.xml"));
        // The dot is literal, so a.xml does not match abxml.
        assertNull(FileSpec.intersectGlobWithPath("/nrc/a.xml", "/nrc/abxml"));
        assertNull(FileSpec.intersectGlobWithPath("/std", "/nrc/2015"));
    }

    @Test
    public void globToSqlLike() {
        // Literal _ and % are escaped with a backslash first; then * becomes % and ? becomes _.
        assertEquals("a\\_b\\%c%d_", FileSpec.globToSqlLike("a_b%c*d?"));
    }

    @Test
    public void ruleNeededForAndRelevantPaths() {
        State tei = new State("tei", "", false, true, 2);
        Rule rule = new Rule("r", "", "/nrc,/std", tei, null, null, 1);
        // neededFor is true for the empty path, or a path under one of the rule's comma-separated
        // paths, but only if the wanted states include the output state.
        assertTrue(rule.neededFor("", CollUtil.asSet(tei)));
        assertTrue(rule.neededFor("/std/2015", CollUtil.asSet(tei)));
        assertFalse(rule.neededFor("/other", CollUtil.asSet(tei)));
        assertFalse(rule.neededFor("/nrc", CollUtil.asSet(new State("raw", "", true, false, 1))));
        // getRelevantPaths keeps the given paths that lie under the rule's paths; for the empty
        // path it returns the rule's own paths.
        assertEquals(CollUtil.asSet("/nrc/2015"),
                rule.getRelevantPaths(new LinkedHashSet<>(Arrays.asList("/nrc/2015", "/other"))));
        assertEquals(CollUtil.asSet("/nrc", "/std"), rule.getRelevantPaths(CollUtil.asSet("")));
    }
}
