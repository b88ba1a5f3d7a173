package nl.fenmelor.duct.actions;

import java.io.IOException;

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
        try {
            // The whole command string is the program name. ProcessBuilder does not split it into
            // arguments.
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(config.getActionDir(getActionPrefix()));
            Process p = pb.start();

            // Pipe data to process
            p.getOutputStream().write(contents);
            // Closing stdin signals end of input to the tool.
            p.getOutputStream().close();

            // Wait for process to finish
            p.waitFor();
    
            // If there was an error, this will have been printed to standard error.
            // stdErr will likely be UTF-8 (cmd execution errors).
            int errLen = p.getErrorStream().available();
            // Only bytes already buffered by the time of the available() call are read and logged,
            // decoded as UTF-8.
            if (errLen > 0) {
                byte[] errBuf = new byte[errLen];
                p.getErrorStream().read(errBuf);
                out.error(new String(errBuf, STDERR_ENCODING));
            }
            
            int v = p.exitValue();
            // A nonzero exit throws only after stderr has been logged. No output is returned in
            // that case.
            if (v != 0)
                throw new DuctActionException("External tool " + command + " failed with value " + v + " for file " + inputFile);

            // The result is sized by available() after the process has exited.
            int resultLen = p.getInputStream().available();
            contents = new byte[resultLen];
            p.getInputStream().read(contents);

            return contents;

        } catch (InterruptedException | IOException e) {
            throw new DuctActionException("Error while piping " + inputFile + " through " + command, e);
        }

    }

}
