/*
 * Writes the contents of matched corpus files from the database into a filesystem directory,
 * keeping their paths relative to the single parent dir they share. Matched dirs are expanded into
 * the files under them, existing output files are overwritten only after a prompt unless overwrite
 * is set, and each written file is recorded so callers can read the list back through
 * getExportedFiles.
 */
package nl.fenmelor.duct.commands;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctFileException;
import nl.fenmelor.duct.exceptions.DuctInputException;
import nl.fenmelor.util.CollUtil;

import org.skife.jdbi.v2.sqlobject.Transaction;

public class CmdExport extends Cmd {

    private FileSpec targets;

    private File exportTo;

    private boolean overwrite;

    /**
     * Stays null until execute gets past the multi-state prompt, so null tells the caller the
     * export was declined; insertion order is the order files were written.
     */
    private LinkedHashSet<File> exportedFiles;

    private Date fromDate;

    private boolean quiet;

    /**
     * Counts written files only to print progress every 100 files.
     */
    private int filesExported = 0;

    public CmdExport(FileSpec targets, File exportTo, boolean overwrite, Date fromDate) {
        this.targets = targets;
        this.exportTo = exportTo;
        this.overwrite = overwrite;
        this.fromDate = fromDate;
    }

    @Override
    @Transaction
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);

        if (exportTo == null)
            throw new DuctInputException("Specify dir to export to");
        // The target dir must exist and be readable before anything is matched.
        if (!exportTo.exists() || !exportTo.isDirectory() || !exportTo.canRead())
            throw new DuctInputException(exportTo
                    + " does not exist, not a directory, or cannot read from it");

        boolean addStateToFileName = false;
        // With several states, paths get the state name added so same-named files of different
        // states don't overwrite each other; answering no or quit aborts before anything is
        // written.
        if (targets.multipleStates()) {
            out.warn("Multiple states specified; will export with state names. You will not be able to\n"
                    + "import these later! Export a single state to be able to import later.");
            switch (out.ynaq()) {
            case NO:
            case QUIT:
                out.info("Aborted");
                return;
            default:
                addStateToFileName = true;
            }
        }

        exportedFiles = new LinkedHashSet<File>();
        if (!quiet)
            out.verbose("Exporting files " + targets + " to directory " + exportTo);
        Set<CorpusFile> files = targets.matches(db, true, false, fromDate);
        if (files.size() == 0) {
            throw new DuctInputException("No files matched.");
        }
        Set<CorpusFile> parentFiles = new HashSet<CorpusFile>();
        for (CorpusFile file : files) {
            parentFiles.add(file.getParentDir());
        }
        // Relative paths are computed from one parent dir, so matches spread over several dirs are
        // refused.
        if (parentFiles.size() > 1)
            throw new DuctInputException("Multiple paths matched.");
        CorpusFile parentDir = CollUtil.firstOf(parentFiles);
        Set<CorpusFile> filesToExport = new HashSet<>();
        for (CorpusFile file : files) {
            // A matched dir is not written itself; db.getFiles adds its contents to the set
            // instead, given the spec's states and date.
            if (file.isDir())
                db.getFiles(filesToExport, file, targets.getStates(), null, false, true, fromDate);
            else
                filesToExport.add(file);
        }
        for (CorpusFile f : filesToExport) {
            if (!quiet)
                out.verbose(f.show(true, hideState));
            String relativePath = f.getRelativePath(parentDir);
            if (addStateToFileName) {
                relativePath = addStateToFileName(relativePath, f.getState().getName());
            }
            File outputFile = new File(exportTo, relativePath);
            File outputDir = outputFile.getParentFile();
            // The mkdirs result is ignored; the check that follows decides whether the dir is
            // usable.
            outputDir.mkdirs();
            if (!outputDir.isDirectory() || !outputDir.canWrite())
                throw new DuctFileException(
                        "Can't create directory, or can't write to it: " + outputDir);
            if (outputFile.exists() && !overwrite) {
                out.info(outputFile + " exists on filesystem, overwrite? (y/n/a/q)");
                // No skips just this file, quit aborts the whole export, and always turns
                // overwrite on for the rest of the run and falls through to write this file; yes
                // writes it.
                switch (out.ynaq()) {
                case NO:
                    out.verbose("Skipped " + f);
                    continue;
                case QUIT:
                    throw new DuctFileException("Aborted");
                case ALWAYS:
                    overwrite = true;
                default:
                }
            }
            if (outputFile.exists() && !outputFile.canWrite())
                throw new DuctFileException("Can't write to output file: " + outputFile);
            // The whole contents are loaded into memory and written in one call.
            byte[] contents = db.getFileContents(f.getId());
            try (OutputStream os = new FileOutputStream(outputFile)) {
                os.write(contents);
                exportedFiles.add(outputFile);
                filesExported++;
                if (filesExported % 100 == 0) {
                    out.verbose(filesExported + "...");
                }
            } catch (FileNotFoundException e) {
                throw new DuctInputException("Cannot create file: " + outputFile, e);
            } catch (UnsupportedEncodingException e) {
                throw new DuctException(e);
            } catch (IOException e) {
                throw new DuctException("Error writing to file: " + outputFile, e);
            }
        }
    }

    private String addStateToFileName(String pathToFile, String stateName) {
        int i = pathToFile.lastIndexOf(".");
        String statePostix = "@" + stateName;
        if (i < 0)
            return pathToFile + statePostix;
        return pathToFile.substring(0, i) + statePostix + pathToFile.substring(i);
    }

    public LinkedHashSet<File> getExportedFiles() {
        return exportedFiles;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

}
