package nl.fenmelor.duct.actions;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.PropGetter;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctActionException;

import org.apache.tools.ant.BuildException;

/**
 * Imports remote files for one dataset into the database. It keeps a per-dataset timestamp file so
 * that a run with nothing to import can warn when material has stopped arriving.
 */
public class ActionKrantFTP extends Action {

    /**
     * Retrieve files from specified server. The configuration file specifies a remote directory and
     * a regex which is matched against files' names; if the name matches the file is imported into
     * the database.
     * 
     * On the remote side, we rename the file to another name as determined by the configuration
     * file.
     * 
     * Remote subdirectories that look like import directories are flattened into the remote
     * directory first.
     *
     */

    private static final String TIMESTAMP_PROP_YEAR = "last-success-date-year";
    private static final String TIMESTAMP_PROP_MONTH = "last-success-date-month";
    private static final String TIMESTAMP_PROP_DAY = "last-success-date-day";

    /**
     * Passed to createFile as overwriteIfExists. Kept false, so a name already in the database is
     * not overwritten.
     */
    private static final boolean OVERWRITE_EXISTING_FILES_IN_DB = false;

    private String host;

    private String user;

    private String password;

    private String remoteDirectory;

    private String remoteFileSelectionRegex;

    private String remoteFileRenameReplacementRegex;

    private String remoteFileRenameReplacementString;

    /** Where to store the timestamp of the latest import run? */
    private File timeStampPropertyFile;

    private int port;

    private int allowedInactivityDays;

    private boolean reportSkippedRemoteFiles;

    private State initialState;

    public ActionKrantFTP(DuctEnvironment env, String dbActionString) throws DuctActionException {

        super(env, dbActionString);

        if (param.length != 1)
            throw new DuctActionException(getActionPrefix()
                    + " action needs 1 parameter: the dataset identifier");

        String dataset = param[0];

        PropGetter actionProps = config.getActionProps(getActionPrefix());
        File timestampDir = actionProps.getFile("timestampDir", config.getLogDir());
        // For dataset "abc" this is "abc-timestamp.properties" in timestampDir, which defaults to
        // the log directory.
        timeStampPropertyFile = new File(timestampDir, dataset + "-timestamp.properties");

        PropGetter props = config.getDatasetProps(getActionPrefix(), dataset);
        host = props.getStr("host");
        user = props.getStr("user");
        password = props.getStr("password");
        // Percent patterns are expanded once, when the action is constructed. A date pattern here
        // reflects construction time, not the moment of each transfer.
        remoteDirectory = convertPercentSigns(props.getStr("remoteDirectory"));
        port = props.getInt("port", 21);
        // The default ".*" selects every remote file. These values pass through
        // convertPercentSigns, so a literal '%' in a regex must be written "%%".
        remoteFileSelectionRegex = convertPercentSigns(props.getStr("remoteFileSelectionRegex", ".*"));
        // The defaults "^.*$" and "$0" reproduce the original name, so remote files are not
        // renamed unless configured.
        remoteFileRenameReplacementRegex =
                convertPercentSigns(props.getStr("remoteFileRenameReplacementRegex", "^.*$"));
        remoteFileRenameReplacementString =
                convertPercentSigns(props.getStr("remoteFileRenameReplacementString", "$0"));
        reportSkippedRemoteFiles = props.getBool("reportSkippedRemoteFiles", true);
        allowedInactivityDays = props.getInt("allowedInactivityDays", 7);
        initialState = db.getState(props.getStr("initialState"));

        // Runs last, after every value has been read and percent-expanded.
        checkParameters();
    }

    private void checkParameters() throws DuctActionException {
        if (host == null)
            throw new DuctActionException("Attribute \"host\" ontbreekt");

        if (user == null)
            throw new DuctActionException("Attribute \"user\" ontbreekt");

        if (password == null)
            throw new DuctActionException("Attribute \"password\" ontbreekt");

        if (remoteDirectory == null)
            throw new DuctActionException("Attribute \"remoteDirectory\" ontbreekt");

        if (remoteFileSelectionRegex == null)
            throw new DuctActionException("Attribute \"remoteFileSelectionRegex\" ontbreekt");

        if (remoteFileRenameReplacementRegex == null)
            throw new DuctActionException("Attribute \"remoteFileReplacementRegex\" ontbreekt");

        if (remoteFileRenameReplacementString == null)
            throw new DuctActionException("Attribute \"remoteFileReplacementString\" ontbreekt");

        if (initialState == null)
            throw new DuctActionException("Attribute \"initialState\" ontbreekt");

    }
    
    /**
     * Save the current date to a timestamp properties file, to be able to quickly check the last
     * successful import date.
     * 
     * @throws DuctActionException
     */
    private void saveLastSuccessDate() throws DuctActionException {

        Properties properties = new Properties();
        Calendar cal = Calendar.getInstance();
        properties.put(TIMESTAMP_PROP_YEAR, String.valueOf(cal.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based and is stored as is. checkLastSuccessDate sets it back
        // unchanged, so the stored value must not be shifted to 1-12 on one side only.
        properties.put(TIMESTAMP_PROP_MONTH, String.valueOf(cal.get(Calendar.MONTH)));
        properties.put(TIMESTAMP_PROP_DAY, String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        
        try (OutputStream outputStream = new FileOutputStream(timeStampPropertyFile)) {
            properties.store(outputStream, "Timestamp properties voor krantenmateriaal");
        } catch (IOException e) {
            throw new DuctActionException("Could not save success date", e);
        }
    }

    /**
     * Only logs an error when the last success plus allowedInactivityDays lies before today; it
     * does not throw for that. It does throw when the file is unreadable, which includes a first
     * run that transfers nothing. A missing key makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void checkLastSuccessDate() throws DuctActionException {
        // Create a date formatter to pretty-print dates in our log statements
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Get the last success date from the properties file
        Properties properties = new Properties();
        if (!timeStampPropertyFile.canRead()) {
            throw new DuctActionException("Timestamp properties file " + timeStampPropertyFile + " does not exist or cannot be read");
        }
        try (InputStream inputStream = new FileInputStream(timeStampPropertyFile)) {
            properties.load(inputStream);
        } catch (IOException e) {
            throw new DuctActionException("Could not read timestamp file");
        }
        int year = Integer.parseInt(properties.getProperty(TIMESTAMP_PROP_YEAR));
        int month = Integer.parseInt(properties.getProperty(TIMESTAMP_PROP_MONTH));
        int day = Integer.parseInt(properties.getProperty(TIMESTAMP_PROP_DAY));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // The time of day is cleared in both calendars, so the comparison below is by calendar
        // day rather than by time of the run.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        // Clone this calendar date and add the number of days the user specified to the clone
        Calendar adjustedCal = (Calendar) cal.clone();
        adjustedCal.add(Calendar.DAY_OF_MONTH, allowedInactivityDays);
        
        // Create another calendar for today
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // If the last success date is (Adjusted: 1 week) older than today,
        // the dataset updates appear to have stopped for some reason
        // Warn the user so they can look into it
        String dateLastSuccess = dateFormat.format(cal.getTime());
        out.verbose("Date last success (yyyy-mm-dd): " + dateLastSuccess);
        out.verbose("Today: (yyyy-mm-dd):            " + dateFormat.format(today.getTime()));
        if (adjustedCal.before(today)) {
            out.error("LAST_SUCCESS_TOO_LONG_AGO (" + allowedInactivityDays + " (or more) days without new material; the last success was " + dateLastSuccess + ")");
        }
    }

    @Override
    public void performNoInputs(CorpusFile importPath) throws DuctActionException {
        FTPClient ftpClient = null;
        Pattern remoteFileSelectionPattern = Pattern.compile(remoteFileSelectionRegex);
        Pattern remoteFileReplacementPattern = Pattern.compile(remoteFileRenameReplacementRegex);
        int filesTransferred = 0;
        try {
            ftpClient = new FTPClient();
            ftpClient.setRemoteHost(host);
            ftpClient.setRemotePort(port);
            out.verbose("JAR versie: UNKNOWN");
            out.verbose("Connecting to " + host);
            ftpClient.connect();

            out.verbose("Logging in");
            ftpClient.login(user, password);

            out.verbose("Changing to directory " + remoteDirectory);
            ftpClient.chdir(remoteDirectory); // cd

            // Do binary transfer; otherwise ASCII transfer might add CR/LF.
            ftpClient.setType(FTPTransferType.BINARY); // binary

            out.verbose("Getting directory listing");

            // Find any subdirectories that look like import directories (start with "20" followed
            // by six another digits)
            String baseDir = ftpClient.pwd();
            FTPFile[] fileEntries = ftpClient.dirDetails(".");
            for (FTPFile fileEntry : fileEntries) {
                if (fileEntry.isDir()) {
                    String subdir = fileEntry.getName();
                    // Example: subdirectory "20123456" containing "a.xml" leaves "20123456_a.xml"
                    // in the remote directory and the subdirectory is removed.
                    if (subdir.matches("20\\d{6}")) {
                        out.verbose("Found a remote data subdirectory \"" + subdir + "\"");
                        // Import directory found - move all files from this directory to the
                        // parent and append the name of the directory to each file
                        String newDir = ftpClient.pwd().replaceFirst("/$", "") + "/" + subdir;
                        ftpClient.chdir(subdir);
                        if (!newDir.equals(ftpClient.pwd()))
                            throw new DuctActionException("ERROR - Could not change into subdirectory \"" + subdir + "\"");
                        for (String remoteFile : ftpClient.dir()) {
                            String newName = subdir + "_" + remoteFile;
                            // Moved into the parent through "..". The subdirectory prefix keeps
                            // names from different subdirectories apart.
                            ftpClient.rename(remoteFile, "../" + newName);
                        }
                        // Delete the now empty directory
                        ftpClient.cdup();
                        if (newDir.equals(ftpClient.pwd()))
                            throw new DuctActionException("ERROR - Change failed to remote parent directory \"" + remoteDirectory + "\"");
                        // Entering the removed name is a probe. If the directory still existed,
                        // pwd would no longer equal baseDir and the removal counts as failed; a
                        // probe that cannot enter it means the directory is gone.
                        ftpClient.rmdir(subdir);
                        try {
                            ftpClient.chdir(subdir);
                        } catch (FTPException e) {
                            // Gone, as intended
                        }
                        if (!baseDir.equals(ftpClient.pwd()))
                            throw new DuctActionException("ERROR - Remove failed for empty directory \"" + subdir + "\"");
                    }
                }
            }

            // Listed again after flattening so that the files moved up are included.
            for (String remoteFile : ftpClient.dir()) {

                Matcher selectionMatcher = remoteFileSelectionPattern.matcher(remoteFile);
                if (selectionMatcher.matches()) {

                    out.verbose("Importing remote file \"" + remoteFile + "\" to database...");
                    byte[] contents = ftpClient.get(remoteFile);
                    // Counts retrieved files. Any count above zero later updates the timestamp
                    // file.
                    filesTransferred++;
                    
                    // Only the last dot separates the extension: "a.tar.gz" gives ".gz". A name
                    // without a dot has an empty extension.
                    int i = remoteFile.lastIndexOf('.');
                    String extension = i < 0 ? "" : remoteFile.substring(i);
                    String baseFileName = i < 0 ? remoteFile : remoteFile.substring(0, i);
                    baseFileName = baseFileName.replaceAll("#", "-");
                    // A run of leading or trailing whitespace becomes one underscore. For example,
                    // " a#b .xml" is stored as "_a-b_.xml".
                    baseFileName = baseFileName.replaceAll("^\\s+|\\s+$", "_");
                    String fileNameInDb = baseFileName + extension;
                    if (!remoteFile.equals(fileNameInDb)) {
                        out.warn("Renamed remote file " + remoteFile + 
                                " to " + fileNameInDb + " (remove hashes, trim leading/trailing space from basename)");
                    }
                    // If createFile throws, the remote rename below is not reached and the remote
                    // file keeps its name.
                    db.createFile(OVERWRITE_EXISTING_FILES_IN_DB, importPath, fileNameInDb, initialState, contents, null, getDbActionString(), false);

                    // Applied to the original remote name, not to the name used in the database.
                    Matcher replacementMatcher = remoteFileReplacementPattern.matcher(remoteFile);
                    String renamedRemoteFile =
                            replacementMatcher.replaceAll(remoteFileRenameReplacementString);
                    // If the new name still matches the selection regex, the next run selects and
                    // imports the file again.
                    if (remoteFile.equals(renamedRemoteFile)) {
                        out.info("New name for remote file " + remoteFile + "\" is the same - not renamed");
                    } else {
                        out.verbose("Renaming remote file " + remoteFile + "\" to \""
                                + renamedRemoteFile + "\"");
                        ftpClient.rename(remoteFile, renamedRemoteFile);
                    }

                } else {

                    if (reportSkippedRemoteFiles)
                        out.verbose("Skipping remote file: " + remoteFile);

                }

            }

            out.verbose("Ftp transfers (if any) completed");

            // Did we transfer any files?
            if (filesTransferred > 0) {
                // Yes. Save today's date to the properties file
                out.verbose("Saving last success date to properties file " + timeStampPropertyFile);
                // Written only when something was transferred, so an empty run never moves the
                // date forward.
                saveLastSuccessDate();
            } else {
                // No. Read the latest success date from the properties file, and warn if it was a
                // while ago.
                out.verbose("Checking last success date in properties file " + timeStampPropertyFile);
                checkLastSuccessDate();
            }

        } catch (ParseException | IOException | FTPException e) {
            throw new DuctActionException("Error during FTP process", e);
        } finally {
            // quit the client
            out.verbose("Number of files transferred: " + filesTransferred);

            // An exception from quit is wrapped in BuildException. Thrown from finally, it
            // replaces any exception already propagating from the try block.
            if (ftpClient != null && ftpClient.connected()) {
                try {
                    ftpClient.quit();
                } catch (Exception ex) {
                    throw new BuildException(ex);
                }
            }
        }
    }
    
    /**
     * Pads on the left and never truncates: ("7", 2) gives "07", ("123", 2) gives "123", and width
     * 0 leaves s unchanged.
     */
    private static String addLeadingZeroes(String s, int uptoWidth) {
        StringBuilder buf = new StringBuilder(10);
        buf.append(s);
        while (buf.length() < uptoWidth)
            buf.insert(0, '0');
        return buf.toString();
    }
    
    /**
     * 'Y' is the year, 'M' the month as 1-12, and 'D' the day of the month. Any other character is
     * returned literally, without its percent sign.
     */
    private static String getCalenderValue(char pattern, int width) {
        switch (pattern) {
        case 'Y':
            return addLeadingZeroes(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), width);
        case 'M':
            return addLeadingZeroes(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1), width);
        case 'D':
            return addLeadingZeroes(String.valueOf(Calendar.getInstance().get(Calendar.DATE)), width);
        default:
            return String.valueOf(pattern);
        }
    }

    /**
     * Expands "%[width]X" patterns. With month 3, "%2M" gives "03" and "%M" gives "3". "%%" gives
     * "%", a '%' at the end is kept, and "%x" gives "x".
     */
    private static String convertPercentSigns(String s) {
        if (s == null)
            return null;
        StringBuilder buf = new StringBuilder(s.length());
        int charPos = 0;
        while (charPos < s.length()) {
            char c = s.charAt(charPos);
            if (c == '%') {
                int width = 0;
                int nextCharPos = charPos + 1;
                if (nextCharPos >= s.length()) {
                    buf.append('%');
                    // Moves past the end of s, which ends the loop.
                    charPos = nextCharPos + 1;
                    continue;
                }
                char nextChar = s.charAt(nextCharPos);
                if (nextChar == '%') {
                    buf.append('%');
                } else if (nextChar >= '0' && nextChar <= '9') {
                    // digit next to pattern, this is width for leading zeroes
                    width = nextChar - '0';
                    nextCharPos++;
                    while (nextCharPos < s.length() && Character.isDigit(nextChar = s.charAt(nextCharPos))) {
                        width = width * 10 + (s.charAt(nextCharPos) - '0');
                        nextCharPos++;
                    }
                    buf.append(getCalenderValue(nextChar, width));
                } else {
                    buf.append(getCalenderValue(nextChar, width));
                }

                // Skips past the pattern character, or past the second '%' of "%%".
                charPos = nextCharPos + 1;
            } else {
                buf.append(c);
                charPos++;
            }
        }
        return buf.toString();
    }

}
