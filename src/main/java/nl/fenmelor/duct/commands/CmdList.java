/*
 * Lists the corpus files that match a FileSpec, grouped under their parent directory. execute
 * expands each matched directory into its contents through db.getFiles, limited to the target
 * states and fromDate and recursing if requested, and it keeps matched plain files as they are.
 * listFiles then groups the files by parent in a TreeMap, sorts each group and prints it, updating
 * the counters that the getters report after execute.
 */
package nl.fenmelor.duct.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.exceptions.DuctException;

import org.skife.jdbi.v2.sqlobject.Transaction;

public class CmdList extends Cmd {
    private FileSpec targets;

    private boolean showDirs;

    private boolean recursive;

    private int fileCount;

    private int dirCount;

    private int totalCount;

    private boolean longOutput;

    private Date fromDate;

    public CmdList(FileSpec targets, boolean showDirs, boolean recursive, boolean longOutput, Date fromDate) {
        this.targets = targets;
        this.showDirs = showDirs;
        this.recursive = recursive;
        this.longOutput = longOutput;
        this.fileCount = 0;
        this.fromDate = fromDate;
    }

    @Override
    @Transaction
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);

        out.verbose("Listing files in path " + targets);

        // Resetting here keeps a repeated execute from adding to the previous counts.
        totalCount = dirCount = fileCount = 0;
        Set<CorpusFile> globMatches = targets.matches(db);
        boolean showHeader = false;
        Set<CorpusFile> showFiles = new HashSet<>();
        boolean onlyDirs = true;
        int nDirs = 0;
        for (CorpusFile file : globMatches) {
            if (file.isDir()) {
                db.getFiles(showFiles, file, targets.getStates(), null, true, recursive, fromDate);
                nDirs++;
            } else {
                showFiles.add(file);
                onlyDirs = false;
            }
        }
        // A single matched directory gets no header, but two or more directories, or any directly
        // matched file, turn headers on.
        showHeader = nDirs > 1 || !onlyDirs;
        listFiles(showFiles, showHeader);
    }

    private void listFiles(Set<CorpusFile> files, boolean showHeaders) {
        Map<CorpusFile, List<CorpusFile>> filesPerDir = new TreeMap<CorpusFile, List<CorpusFile>>();
        for (CorpusFile file : files) {
            List<CorpusFile> list = filesPerDir.get(file.getParentDir());
            if (list == null) {
                list = new ArrayList<>();
                filesPerDir.put(file.getParentDir(), list);
            }
            list.add(file);
        }

        for (Map.Entry<CorpusFile, List<CorpusFile>> entry: filesPerDir.entrySet()) {
            CorpusFile dir = entry.getKey();
            List<CorpusFile> filesInDir = entry.getValue();

            // Even without showHeaders, a recursive listing whose files span several parents still
            // gets a header for each group.
            if (showHeaders || filesPerDir.size() > 1) {
                // Show the directory if headers were requested or there are multiple file groups
                out.info("\n--- " + dir.getFullPathDisplay() + ":");
            }
            Collections.sort(filesInDir);
            for (CorpusFile file : filesInDir) {
                // Directories are counted below even when showDirs hides them, so getDirCount
                // includes hidden directories.
                if (!file.isDir() || showDirs) {
                    showFile(file);
                }
                if (file.isDir()) {
                    dirCount++;
                } else {
                    fileCount++;
                }
                totalCount++;
            }
        }
    }

    private void showFile(CorpusFile file) {
        String modTime = "";
        if (longOutput) {
            // The time is padded to 20 characters so that names line up in a column.
            modTime = String.format("%-20s", file.modTimeString()) + " ";
        }
        out.info(modTime + file.show(false, hideState));
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getDirCount() {
        return dirCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
