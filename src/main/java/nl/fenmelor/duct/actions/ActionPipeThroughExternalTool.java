package nl.fenmelor.duct.actions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctActionException;

/**
 * Pipe data through an external tool.
 *
 * The command is found in the action properties.
 */
public class ActionPipeThroughExternalTool extends Action {

    private static final String STDERR_ENCODING = "utf-8";

    private String command;

    public ActionPipeThroughExternalTool(DuctEnvironment env, String dbActionString) throws DuctActionException {
        super(env, dbActionString);

        if (param.length != 1)
            throw new DuctActionException(getActionPrefix()
                    + " action needs 1 parameter: the command");

        // param[0] names a key in the action properties; the command is the value stored under
        // that key.
        command = config.getActionProps(getActionPrefix()).getStr(param[0]);
        if (command == null)
            throw new DuctActionException(getActionPrefix() + " command not found in action properties: " + param[0]);
    }

    @Override
    public String toString() {
        return super.toString() + ":" + command;
    }

    @Override
    public byte[] perform(CorpusFile inputFile, byte[] contents, State outputState)
            throws DuctActionException {
        // The tool reads its input from a file and writes its errors to another, so that it never
        // waits on a full pipe while its output is read.
        File tmpDir = config.createTempDir(getActionPrefix());
        File inFile = new File(tmpDir, "in"), errFile = new File(tmpDir, "err");
        try {
            Files.write(inFile.toPath(), contents);
            // The whole command string is the program name. ProcessBuilder does not split it into
            // arguments.
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(config.getActionDir(getActionPrefix()));
            pb.redirectInput(inFile).redirectError(errFile);
            Process p = pb.start();

            // Read all of the tool's output, then wait for it to finish
            try (InputStream result = p.getInputStream()) {
                contents = result.readAllBytes();
            }
            p.waitFor();
    
            // If there was an error, this will have been printed to standard error.
            // stdErr will likely be UTF-8 (cmd execution errors).
            byte[] errBuf = Files.readAllBytes(errFile.toPath());
            if (errBuf.length > 0) {
                out.error(new String(errBuf, STDERR_ENCODING));
            }
            
            int v = p.exitValue();
            // A nonzero exit throws only after stderr has been logged. No output is returned in
            // that case.
            if (v != 0)
                throw new DuctActionException("External tool " + command + " failed with value " + v + " for file " + inputFile);

            return contents;

        } catch (InterruptedException | IOException e) {
            throw new DuctActionException("Error while piping " + inputFile + " through " + command, e);
        } finally {
            inFile.delete();
            errFile.delete();
            tmpDir.delete();
        }

    }

}
