/*
 * A named file state with a description, initial and final flags, and a sort order. Equality is by
 * identity while hashCode uses the name, so two separate objects with the same name are unequal
 * but hash alike. States sort by sortOrder.
 */
package nl.fenmelor.duct;

public class State implements Comparable<State> {

    private String name;

    private String description;

    /** Files can start in this state. */
    private boolean initial;

    /** Files should be in this state at the end of recipe. */
    private boolean finalState;

    private int sortOrder;

    public State(String name, String description, boolean isInitial, boolean isFinal,
            int sortOrder) {
        super();
        this.name = name;
        this.description = description;
        this.initial = isInitial;
        this.finalState = isFinal;
        this.sortOrder = sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isInitial() {
        return initial;
    }

    public boolean isFinal() {
        return finalState;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this; // state identities are unique
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        String optDesc = "";
        if (description != null && description.length() > 0) {
            optDesc = ": " + description;
        }
        String stateType = "";
        if (initial)
            stateType = "initial state";
        if (finalState) {
            if (stateType.length() > 0)
                stateType += ", ";
            stateType += "final state";
        }
        // A state named "done" with description "Finished" that is both initial and final prints
        // "done: Finished (initial state, final state)"; with no description and neither flag it
        // prints just "done".
        return name + optDesc + (stateType.length() > 0 ? " (" + stateType + ")" : "");
    }

    @Override
    public int compareTo(State o) {
        // Integer.compare avoids the overflow that subtracting two extreme sort orders could
        // cause.
        return Integer.compare(sortOrder, o.sortOrder);
    }
}
