package nl.fenmelor.duct;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import nl.fenmelor.duct.actions.Action;

/**
 * A rule.
 */
public class Rule implements Comparable<Rule> {
    private String name;

    private String description;

    /** The paths this rule can be applied to. */
    private Set<String> applicablePaths; // e.g. ["foo/bar", "foo/baz"], "" for all paths

    /** The state after action complete. */
    private State outputState;

    /** The required state before the action starts. */
    private State inputState;

    /** What to perform when rule fires. */
    private Action action;

    /** The order in which to execute rules in a recipe. */
    private int execOrder;

    public Rule(String name, String description, String paths, State outputState,
            State inputState, Action action, int execOrder) {
        super();
        this.name = name;
        this.description = description;
        // "a," gives "a" and "", the latter meaning all paths. A set always holds at least one
        // entry.
        String[] parts = paths.split(",", -1); // keep empty parts
        applicablePaths = new HashSet<>();
        for (String part : parts) {
            // "*" and "/" both become "", the form intersectGlobWithPath treats as matching
            // everything.
            if (part.equals("*") || part.equals("/"))
                part = ""; // empty string means unrestricted paths
            applicablePaths.add(part);
        }
        this.outputState = outputState;
        this.inputState = inputState;
        this.action = action;
        this.execOrder = execOrder;
    }

    @Override
    public int compareTo(Rule o) {
        // Rules with a lower execOrder sort first.
        return execOrder - o.execOrder;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public State getOutputState() {
        return outputState;
    }

    public State getInputState() {
        return inputState;
    }

    public Action getAction() {
        return action;
    }

    public int getExecOrder() {
        return execOrder;
    }

    /**
     * Does the desired filespec need this rule to satisfy the dependency?
     *
     * @param glob the glob to apply the rule to
     * @param desiredStates the desired states of the files
     * @return true iff the rule is needed to satisfy a dependency
     */
    public boolean neededFor(String glob, Set<State> desiredStates) {
        // A rule helps only if it produces one of the desired states, whatever its paths.
        if (!desiredStates.contains(outputState))
            return false;
        // An empty glob asks for all paths, so any rule with a matching output state applies.
        if (glob.length() == 0)
            return true;

        for (String applicablePath : applicablePaths) {
            if (FileSpec.intersectGlobWithPath(glob, applicablePath) != null) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getRelevantPaths(Set<String> globs) {
        Set<String> results = new LinkedHashSet<>();
        for (String glob : globs) {
            for (String rulePath : applicablePaths) {
                // A "" rule path returns the glob unchanged, and a "" glob returns the rule path. A
                // glob that doesn't meet the rule path gives null and adds nothing.
                String intersection = FileSpec.intersectGlobWithPath(glob, rulePath);
                if (intersection != null)
                    results.add(intersection);
            }
        }
        // Reached only when no glob meets any of the rule's paths.
        if (results.size() == 0) {
            throw new RuntimeException("Rule " + this
                    + " not applicable to desired path");
        }
        return results;
    }

    @Override
    public boolean equals(Object obj) {
        // Two rules with identical fields are still distinct, so a set keeps both.
        return obj == this; // rule identities are unique
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) ^ description.hashCode()
                ^ (outputState == null ? 0 : outputState.hashCode());
    }

    @Override
    public String toString() {

        StringBuilder strPaths = new StringBuilder();
        for (String path : applicablePaths) {
            if (strPaths.length() > 0)
                strPaths.append(",");
            if (path.length() == 0)
                path = "/"; // replace "" (= "all") with "/"
            strPaths.append(path);
        }
        String optName = "";
        if (name != null) {
            optName = " (rule name: \"" + name + "\")";
        }
        String optInputState = "";
        if (inputState != null) {
            optInputState = " from " + inputState.getName();
        }
        String optOutputState = "";
        if (outputState != null) {
            optOutputState = " to " + outputState.getName();
        }
        return "To convert " + strPaths.toString() + optInputState + optOutputState + ": " + action
                + optName;
    }
}
