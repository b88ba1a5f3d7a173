/*
 * Prints the contents of each corpus file matching the FileSpec, with a blank line between files
 * and, optionally, a "---" header naming each file. The header is left out when exactly one file
 * matched and one glob is exactly its full path.
 */
package nl.fenmelor.duct.commands;

import java.util.Date;
import java.util.Set;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctFileException;
import nl.fenmelor.util.CollUtil;

import org.skife.jdbi.v2.sqlobject.Transaction;

public class CmdView extends Cmd {
    private FileSpec targets;

    private boolean showFileHeader;

    private Date fromDate;

    public CmdView(FileSpec targets, boolean showFileHeader, Date fromDate) {
        this.targets = targets;
        this.showFileHeader = showFileHeader;
        this.fromDate = fromDate;
    }

    @Override
    @Transaction
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);
        out.verbose("Viewing files " + targets);

        // Get files
        Set<CorpusFile> files = targets.matches(db, false, false, fromDate);
        if (files.size() == 0)
            throw new DuctFileException("No files matched: " + targets);

        // If we targeted a single file explicitly, there's no need to show the header.
        // But if we used globs we'd like to show which file's contents are following.
        boolean exactSingleMatch = false;
        if (files.size() == 1) {
            String fullPath = CollUtil.firstOf(files).getFullPath();
            for (String path: targets.getGlobs()) {
                if (fullPath.equals(path))
                    exactSingleMatch = true;
            }
        }
        boolean showHeader = showFileHeader && !exactSingleMatch;

        // View files
        boolean first = true;
        for (CorpusFile file : files) {
            // The blank separator goes before each file except the first, so nothing is printed
            // before the first file.
            if (first)
                first = false;
            else
                out.info("");
            if (showHeader) {
                out.info("--- " + file.show(true, hideState));
            }
            out.info(db.getFileContents(file.getId()));
        }
    }

}
