package nl.fenmelor.duct.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.DuctRunner;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.Rule;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.actions.Action;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctInputException;
import nl.fenmelor.util.CollUtil;

/**
 * Command to make a new target state, including any missing preceding states.
 */
public class CmdMake extends Cmd {
    private FileSpec targets;

    private Set<State> sourceStates;

    private Date fromDate;

    /**
     * Create new make command.
     *
     * @param targets
     *            file(s) to apply rules to
     * @param sourceStates
     *            states to use as they are; preceding states not in this set are made first
     * @param fromDate
     *            date passed on to the actions performed
     */
    public CmdMake(FileSpec targets, Set<State> sourceStates, Date fromDate) {
        this.targets = targets;
        this.sourceStates = sourceStates;
        this.fromDate = fromDate;
    }

    @Override
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);

        // A rule matching several globs is added once. The list is sorted by Rule's natural
        // order.
        List<Rule> rulesToApply = getRulesFor(targets);
        // Having no rules is accepted only if every target state is initial.
        if (rulesToApply.size() == 0) {
            // We probably tried to apply an action without a rule,
            // always allowed for initial state.
            for (State state: targets.getStates()) {
                if (!state.isInitial()) {
                    throw new DuctInputException("No rules found to produce state '" + state.getName() + "'");
                }
            }
            return;
        }
        for (Rule rule : rulesToApply) {
            Set<String> pathsForRule = rule.getRelevantPaths(targets.getGlobs());

            // Make sure the preceding state is up to date
            State precedingState = rule.getInputState();
            // Recursively makes the rule's input state first, limited to this rule's paths.
            // Recursion stops at a null input state or one listed in sourceStates.
            if (precedingState != null && !sourceStates.contains(precedingState)) {
                CmdMake cmd = new CmdMake(new FileSpec(pathsForRule, CollUtil.asSet(precedingState)),
                        sourceStates, fromDate);
                cmd.execute(env);
            }
        }

        String displayPath = DuctRunner.showPaths(targets.getGlobs());
        // Each rule in rulesToApply runs for the target state that it produces.
        for (State state: targets.getStates()) {
            out.verbose("Converting path " + displayPath + " to state '" + state.getName() + "'");
            for (Rule rule : rulesToApply) {
                if (!state.equals(rule.getOutputState()))
                    continue;
                Set<String> pathsForAction = rule.getRelevantPaths(targets.getGlobs());
                out.verbose("  Applying \"" + rule + "\" to path \"" + DuctRunner.showPaths(pathsForAction) + "\"");
                Action action = rule.getAction();
                action.perform(pathsForAction, fromDate, rule.getInputState(), rule.getOutputState());
            }
        }
    }

    public List<Rule> getRulesFor(FileSpec fileSpec) {
        List<Rule> result = new ArrayList<>();
        for (String path: fileSpec.getGlobs()) {
            for (Rule rule : db.getAllRules()) {
                if (rule.neededFor(path, fileSpec.getStates()) && !result.contains(rule)) {
                    result.add(rule);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

}
