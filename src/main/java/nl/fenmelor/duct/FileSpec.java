package nl.fenmelor.duct;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import nl.fenmelor.util.CollUtil;

/**
 * Simple glob and initial state set.
 *
 * Directories should always end in a slash.
 */
public class FileSpec {

    private Set<String> globs = new LinkedHashSet<>();

    private Set<State> states = new LinkedHashSet<>();

    /**
     * Construct a filespec
     *
     * @param globs globs to match (e.g. "foobar", "foo/", "\** /foo.*"). Absolute. Specify "" for all
     *            files and directories.
     * @param states input states (e.g. "initial", "foobar", "error")
     */
    public FileSpec(Set<String> globs, Set<State> states) {
        // Asserts only run with -ea. Without it, empty sets are accepted.
        assert globs.size() > 0 : "No globs given";
        assert states.size() > 0 : "No states given";
        // The caller's sets are kept as given, not copied, so later changes to them show up here.
        this.globs = globs;
        this.states = states;
    }

    public Set<String> getGlobs() {
        return globs;
    }

    public Set<State> getStates() {
        return states;
    }

    /**
     * Shows FileSpec as paths and states separated by the path/state delimiter
     */
    @Override
    public String toString() {
        return DuctRunner.showPaths(globs) + DuctRunner.PATH_STATE_DELIMITER
                + DuctRunner.showStates(states);
    }

    /**
     * Returns true if this filespec matches more than one glob.
     *
     * @return true iff there are more than one globs
     */
    public boolean multipleGlobs() {
        return globs.size() > 1;
    }

    /**
     * Returns true if this filespec contains more than one state.
     *
     * @return true iff there are more than one state
     */
    public boolean multipleStates() {
        return states.size() > 1;
    }

    /**
     * Tests if a glob and a specific path match, and if so, extracts the common path.
     *
     * Mainly exists to handle escaping of special characters (.) in the glob.
     *
     * @param glob the glob
     * @param path examine if this path matches the glob
     * @return the common portion of glob and path, or null if they don't match
     */
    public static String intersectGlobWithPath(String glob, String path) {
        // An empty glob or path means everything, so the other side is the intersection as is:
        // ("", "/a/b") gives "/a/b".
        if (glob.equals("")) {
            return path;
        }
        if (path.equals("")) {
            return glob;
        }
        assert (glob.length() > 0 && glob.charAt(0) == '/') : "Glob must start with /";
        assert (path.length() > 0 && path.charAt(0) == '/') : "Path must start with /";
        glob = glob.substring(1); // skip initial slash
        path = path.substring(1); // skip initial slash
        // Trailing slashes are stripped so a directory and a file split into the same parts. The
        // result never ends in a slash.
        if (glob.endsWith("/")) {
            glob = glob.substring(0, glob.length() - 1); // strip trailing slash
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1); // strip trailing slash
        }
        String[] globParts = glob.split("/");
        String[] pathParts = path.split("/");
        return intersectGlobWithPath(globParts, pathParts, "", 0);
    }

    private static String intersectGlobWithPath(String[] glob, String[] path,
            String intersectionSoFar, int depth) {
        // Parts are compared pairwise from the root. Recursion stops as soon as either array ends,
        // so depth is always valid for both.
        String globPart = glob[depth];
        String pathPart = path[depth];
        String partIntersection = intersectGlobPartWithPathPart(globPart, pathPart);
        if (partIntersection == null) {
            return null;
        }
        intersectionSoFar += "/" + partIntersection;

        // Check depths and continue recursion if necessary
        if (depth + 1 == glob.length) {
            // Reached end of glob
            if (depth + 1 < path.length) {
                // Still more parts to the path. Add them
                for (int i = depth + 1; i < path.length; i++) {
                    intersectionSoFar += "/" + path[i];
                }
            }
        } else {
            // Still more parts to the glob
            if (depth + 1 == path.length) {
                // End of path, but no end of glob. Add leftover glob parts
                for (int i = depth + 1; i < glob.length; i++) {
                    intersectionSoFar += "/" + glob[i];
                }
            } else {
                // Continue comparison
                return intersectGlobWithPath(glob, path, intersectionSoFar, depth + 1);
            }

        }
        return intersectionSoFar;
    }

    private static String intersectGlobPartWithPathPart(String globPart, String pathPart) {
        // Only '*' and '?' are wildcards; the rest is quoted: "*.xml" becomes "\Q\E.*\Q.xml\E".
        // matches() requires the whole part to match.
        Pattern globPartRegex = Pattern.compile(Pattern.quote(globPart)
                .replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
        if (globPartRegex.matcher(pathPart).matches()) {
            // The concrete path part is returned, so wildcards survive only in leftover glob
            // parts.
            return pathPart;
        }
        return null;
    }

    /**
     * Convert a glob to an SQL LIKE pattern.
     *
     * @param glob the glob to convert
     * @return the SQL LIKE pattern
     */
    public static String globToSqlLike(String glob) {
        return glob.replaceAll("%", "\\\\%").replaceAll("_", "\\\\_")
                .replaceAll("\\*", "%").replaceAll("\\?", "_");
    }

    /**
     * Returns true if this path contains glob wildcard characters
     *
     * @param possibleGlob the path that may be a glob
     * @return true iff it contains wildcard characters
     */
    public static boolean containsGlobWildcards(String possibleGlob) {
        return possibleGlob.contains("*") || possibleGlob.contains("?");
    }

    /**
     * Return all paths that match this FileSpec.
     *
     * @param db database to query
     * @return set of matching paths
     */
    public Set<CorpusFile> matches(Database db) {
        // Includes directories, is not recursive and has no date filter.
        return matches(db, true, false, null);
    }

    public Set<CorpusFile> matches(Database db, boolean includeDirs, boolean recursive,
            Date fromDate) {
        Set<CorpusFile> matches = new LinkedHashSet<>();
        // Each glob is queried on its own, and all results collect into one set in query order.
        for (String glob : globs) {
            db.getFiles(matches, states, CollUtil.asSet(glob), includeDirs, recursive,
                    fromDate);
        }
        return matches;
    }

}
