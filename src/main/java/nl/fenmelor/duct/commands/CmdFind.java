/*
 * Lists the corpus files a file spec matches, filtered by a date, one line each.
 */
package nl.fenmelor.duct.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.exceptions.DuctException;

import org.skife.jdbi.v2.sqlobject.Transaction;

public class CmdFind extends Cmd {

    private FileSpec targets;

    private Date fromDate;

    public CmdFind(FileSpec targets, Date fromDate) {
        this.targets = targets;
        this.fromDate = fromDate;
    }

    @Override
    @Transaction
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);

        out.verbose("Finding files in path " + targets);
        Set<CorpusFile> files = targets.matches(db, false, true, fromDate);

        // Matches come back as a set, so they are copied into a list and sorted by CorpusFile's
        // natural order to print in a stable order.
        List<CorpusFile> sortedFiles = new ArrayList<>(files);
        Collections.sort(sortedFiles);
        for (CorpusFile file : sortedFiles) {
            // Each line is the text of CorpusFile.show, with hideState passed through from the
            // base command.
            out.info(file.show(true, hideState));
        }
    }

}
