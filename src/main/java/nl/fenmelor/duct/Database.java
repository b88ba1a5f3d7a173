/*
 * Stores a corpus of files and directories as rows of a PostgreSQL "file" table, using one JDBI
 * handle, and loads the state and rule configuration tables. A caller builds it from connection
 * settings, then creates, moves, updates, looks up, lists and deletes file rows; contents travel
 * as byte arrays or streams read from the row. Paths and globs are resolved one segment at a time
 * by querying the children of a parent, starting from CorpusFile.ROOT. States and rules are loaded
 * together on the first call that needs either and are then cached. The env passed to Action.get
 * is whatever setEnv stored before that first load.
 */
package nl.fenmelor.duct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import nl.fenmelor.duct.actions.Action;
import nl.fenmelor.duct.exceptions.DuctActionException;
import nl.fenmelor.duct.exceptions.DuctFileException;
import nl.fenmelor.util.CollUtil;
import nl.fenmelor.util.StringUtil;

import org.postgresql.ds.PGPoolingDataSource;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Folder2;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.skife.jdbi.v2.util.ByteArrayColumnMapper;

public class Database {

    /**
     * Console used for verbose deletion messages and for reporting an unknown state name through
     * exitInputError.
     */
    private DuctConsole out;

    /**
     * The single handle opened by connect that every query and update goes through; close sets it
     * to null.
     */
    private Handle db;

    /**
     * Keyed by state name, in the order the state table returned its rows; null until readConfig
     * runs, which ensureConfigRead uses as its not-loaded flag.
     */
    private Map<String, State> states;

    /**
     * Rules built from the rule table, filled in the same readConfig call as states.
     */
    private Set<Rule> rules;

    /**
     * Handed to Action.get for every rule row, so it must be set before the configuration is first
     * read.
     */
    DuctEnvironment env;

    /**
     * Reads dbHost, dbPort, dbName, dbUser and dbPass; an absent port comes back as 0, which
     * connect turns into 5432.
     */
    public static Database fromProps(DuctConsole out, PropGetter props) {
        String host = props.getStr("dbHost", null);
        int port = props.getInt("dbPort", 0);
        String name = props.getStr("dbName", null);
        String user = props.getStr("dbUser", null);
        String password = props.getStr("dbPass", null);

        return new Database(out, host, port, name, user, password);
    }

    /**
     * Opens the connection at once, so a new Database can run queries as soon as it is
     * constructed.
     */
    public Database(DuctConsole out, String host, int port, String database, String user, String password) {
        this.out = out;
        connect(host, port, database, user, password);
    }

    /**
     * A second call does nothing because db is null by then; any other method called after close
     * dereferences the null handle.
     */
    public void close() {
        if (db != null)
            db.close();
        db = null;
    }

    /**
     * The pooled data source allows up to 10 connections, but only one handle is opened from it
     * here and kept for the object's lifetime.
     */
    private void connect(String host, int port, String database, String user, String password) {
        PGPoolingDataSource source = new PGPoolingDataSource();
        source.setDataSourceName("corpusdata database");
        source.setServerName(host);
        // A port of 0 or below falls back to 5432, the PostgreSQL default port.
        source.setPortNumber(port <= 0 ? 5432 : port);
        source.setDatabaseName(database);
        source.setUser(user);
        source.setPassword(password);
        source.setMaxConnections(10);
        source.setCharset("UTF8");

        DBI dbi = new DBI(source);
        db = dbi.open();
    }

    /**
     * Maps a row to a stream over one binary column; the mapper gets a 0-based index while JDBC
     * columns are 1-based, hence the +1.
     */
    public static class ByteArrayInputStreamMapper implements ResultSetMapper<InputStream> {
        static ByteArrayInputStreamMapper INSTANCE = new ByteArrayInputStreamMapper();

        @Override
        public InputStream map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            return r.getBinaryStream(index + 1);
        }
    }

    /**
     * One UPDATE per file; only the parent column changes, so every file keeps its name. The
     * assert runs only when assertions are enabled.
     */
    public void moveTo(Collection<CorpusFile> filesToMove, CorpusFile moveToDir) {
        assert moveToDir.isDir(): "moveToDir must be a dir!";
        // TODO: use more efficient query for moving multiple files
        for (CorpusFile fileToMove: filesToMove) {
            db.execute("UPDATE \"file\" SET parent = ? WHERE id = ?", moveToDir.getId(), fileToMove.getId());
        }
    }

    public void moveTo(CorpusFile fileToMove, CorpusFile moveToDir, String newName) {
        assert moveToDir.isDir(): "moveToDir must be a dir!";
        // A null newName keeps the file's current name, so the call turns into a plain move.
        if (newName == null)
            newName = fileToMove.getName();
        db.execute("UPDATE \"file\" SET parent = ?, name = ? WHERE id = ?", moveToDir.getId(), newName,
                fileToMove.getId());
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked encoding exception
     * cannot occur and is wrapped as unchecked.
     */
    public void createFileUtf8(boolean overwriteIfExists, CorpusFile parent, String name, State state, String contents,
            Integer createdFromFile, String createAction, boolean exclude) {
        try {
            createFileRecord(overwriteIfExists, parent, name, false, state, contents.getBytes("utf-8"),
                    createdFromFile, createAction, exclude);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void createFile(boolean overwriteIfExists, CorpusFile parent, String name, State state, byte[] contents,
            Integer createdFromFile, String createAction, boolean exclude) {
        createFileRecord(overwriteIfExists, parent, name, false, state, contents, createdFromFile, createAction,
                exclude);
    }

    /**
     * Reads the whole stream into memory in 16 KB chunks before storing it; the stream is left
     * open for the caller to close.
     */
    public void createFile(boolean overwriteIfExists, CorpusFile parent, String name, State state,
            InputStream contents, Integer createdFromFile, String createAction, boolean exclude) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = contents.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();
        createFile(overwriteIfExists, parent, name, state, buffer.toByteArray(), createdFromFile, createAction,
                exclude);
    }

    /**
     * Directories are stored with a NULL state and a single zero byte as contents, and this path
     * never looks for an existing row.
     */
    public void createDir(CorpusFile parent, String name) {
        createFileRecord(false, parent, name, true, null, new byte[] { 0 }, null, null, false);
    }

    /**
     * With updateIfExists, a row with the same parent, name and state is rewritten in place, so
     * its id stays the same and its name, parent and state are untouched. Without it, or when no
     * such row exists, a new row is inserted.
     */
    private void createFileRecord(boolean updateIfExists, CorpusFile parent, String name, boolean isDir, State state,
            byte[] contents, Integer createdFromFile, String createAction, boolean exclude) {
        if (updateIfExists) {
            // Does the file already exist?
            CorpusFile f = getFileByParentNameAndState(parent, name, state);
            if (f != null) {
                // Update it's contents
                if (f.isDir() != isDir)
                    throw new RuntimeException("Cannot change dir to file or vice versa!");
                updateFile(f.getId(), contents, createdFromFile, createAction, exclude);
                return;
            }
            // File doesn't exist; fall through to insert statement.
        }
        // A null parent is stored as NULL and a null state as NULL; the NULL state is what the
        // state filter in getFiles uses to tell directories apart.
        db.execute("INSERT INTO \"file\" (name, parent, is_dir, state, contents, created_from, create_action, exclude) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", name, parent == null ? null : parent.getId(), isDir,
                state == null ? null : state.getName(), contents, createdFromFile, createAction, exclude);
    }

    /**
     * Buffers the stream exactly as the InputStream createFile does, then delegates to the byte
     * array version.
     */
    public void updateFile(int id, InputStream contents, Integer createdFromFile, String createAction, boolean exclude) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = contents.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();
        updateFile(id, buffer.toByteArray(), createdFromFile, createAction, exclude);
    }

    /**
     * Replaces contents and provenance columns only; name, parent and state are not touched.
     */
    public void updateFile(int id, byte[] contents, Integer createdFromFile, String createAction, boolean exclude) {
        db.execute("UPDATE \"file\" SET contents = ?, created_from = ?, create_action = ?, exclude = ? WHERE id = ?",
                contents, createdFromFile, createAction, exclude, id);
    }

    public void setFileExclude(int id, boolean exclude) {
        db.execute("UPDATE \"file\" SET exclude = ? WHERE id = ?", exclude, id);
    }

    /**
     * first() yields null when no row has this id.
     */
    public InputStream getFileContentsStream(int id) {
        return db.createQuery("SELECT contents FROM \"file\" WHERE id = :id")
                .bind("id", id)
                .map(ByteArrayInputStreamMapper.INSTANCE)
                .first();
    }

    public byte[] getFileContents(int id) {
        return db.createQuery("SELECT contents FROM \"file\" WHERE id = :id")
                .bind("id", id)
                .map(ByteArrayColumnMapper.INSTANCE)
                .first();
    }

    /**
     * IS NOT DISTINCT FROM lets a NULL parent or state match NULL, so a null state finds
     * directories. The returned CorpusFile reuses the given parent object instead of loading it
     * again.
     */
    public CorpusFile getFileByParentNameAndState(CorpusFile parent, String name, State state) {
        Map<String, Object> f = db
                .createQuery(
                        "SELECT id, is_dir, last_update, created_from, create_action, exclude FROM \"file\" WHERE parent IS NOT DISTINCT FROM :parent AND name = :name AND state IS NOT DISTINCT FROM :state")
                .bind("parent", parent.getId())
                .bind("name", name)
                .bind("state", state == null ? null : state.getName())
                .first();
        if (f == null)
            return null;
        int id = (Integer) f.get("id");
        boolean isDir = (Boolean) f.get("is_dir");
        Timestamp lastUpdate = (Timestamp) f.get("last_update");
        Integer createdFrom = (Integer) f.get("created_from");
        String createAction = (String) f.get("create_action");
        boolean exclude = (boolean) f.get("exclude");
        return new CorpusFile(id, name, parent, isDir, state, lastUpdate, createdFrom, createAction, exclude);
    }

    /**
     * Example: "/a/b/c.txt" with state S splits into a, b and c.txt. a and b are looked up with a
     * null state, as directories, and only c.txt with S. The first missing segment returns null.
     * "/a/" resolves like "/a" because split drops trailing empty strings.
     */
    public CorpusFile getFileByPathAndState(String path, State state) {
        if (path.length() == 0) {
            if (state == null)
                return CorpusFile.ROOT;
            throw new RuntimeException("path is empty but state != null");
        }
        if (path.charAt(0) != '/') {
            throw new RuntimeException("path doesn't start with /");
        }
        String[] parts = path.substring(1).split("/");
        CorpusFile current = CorpusFile.ROOT;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            CorpusFile child = getFileByParentNameAndState(current, part, i < parts.length - 1 ? null : state);
            if (child == null) {
                // Doesn't exist
                return null;
            }
            current = child;
        }
        return current;
    }

    /**
     * Adds to files every row produced from file createdFrom by createAction in the given state.
     * state must be non-null, because its name is bound directly.
     */
    public void getFilesCreatedFrom(Set<CorpusFile> files, int createdFrom, String createAction, final State state) {
        Query<Map<String, Object>> query = db
                .createQuery(
                        "SELECT id, name, parent, is_dir, last_update, exclude FROM \"file\" WHERE created_from IS NOT DISTINCT FROM :createdFrom AND create_action IS NOT DISTINCT FROM :createAction AND state IS NOT DISTINCT FROM :state")
                .bind("createdFrom", createdFrom)
                .bind("createAction", createAction)
                .bind("state", state.getName());
        query.fold(files, new Folder2<Set<CorpusFile>>() {
                        @Override
                        public Set<CorpusFile> fold(Set<CorpusFile> acc, ResultSet rs, StatementContext context)
                                throws SQLException {
                            int id = rs.getInt("id");
                            String name = rs.getString("name");
                            // getInt gives 0 for a NULL parent, which getFile turns into ROOT;
                            // each row costs one extra query here.
                            CorpusFile parentDir = getFile(rs.getInt("parent"));
                            boolean isDir = rs.getBoolean("is_dir");
                            Timestamp lastUpdate = rs.getTimestamp("last_update");
                            boolean exclude = rs.getBoolean("exclude");
                            CorpusFile cf = new CorpusFile(id, name, parentDir, isDir, state, lastUpdate,
                                    createdFrom, createAction, exclude);
                            acc.add(cf);
                            return acc;
                        }
                    });
    }

    /**
     * Id 0 stands for ROOT and needs no query. An unknown id throws instead of returning null,
     * unlike the path and name lookups.
     */
    public CorpusFile getFile(int id) throws RuntimeException {
        if (id == 0)
            return CorpusFile.ROOT;

        Map<String, Object> r = db
                .createQuery(
                        "SELECT name, parent, state, is_dir, last_update, created_from, create_action, exclude FROM \"file\" WHERE id = :id")
                .bind("id", id)
                .first();
        if (r == null)
            throw new RuntimeException("File not found: " + id);
        String name = (String) r.get("name");
        // A NULL parent column means the top level, as in getFilesCreatedFrom.
        int parentId = r.get("parent") == null ? 0 : (Integer) r.get("parent");
        // A NULL state column maps to null through getState, which marks a directory row.
        State state = getState((String) r.get("state"));
        boolean isDir = (Boolean) r.get("is_dir");
        Timestamp lastUpdate = (Timestamp) r.get("last_update");
        Integer createdFromFile = (Integer) r.get("created_from");
        String createAction = (String) r.get("create_action");
        boolean exclude = (Boolean) r.get("exclude");
        // Unlike the other lookups, this passes this Database and the parent id rather than a
        // parent object.
        return new CorpusFile(this, id, name, parentId, isDir, state, lastUpdate, createdFromFile, createAction,
                exclude);
    }

    /**
     * Get matching files from the specified dir.
     *
     * @param files
     *            where to store the results
     * @param parentDir
     *            the dir to get files from
     * @param states
     *            only get files in these states
     * @param fileNameGlob
     *            only get files matching this glob. null or "*" matches all files; a glob without
     *            wildcards matches on exact equality, otherwise an SQL LIKE match is used.
     * @param includeDirs
     *            include directories
     * @param recurseSubdirs
     *            also recurse into subdirectories
     * @param fromDate passed on to recursive calls; not used for filtering
     */
    public void getFiles(final Set<CorpusFile> files, final CorpusFile parentDir, Set<State> states, String fileNameGlob,
            final boolean includeDirs, final boolean recurseSubdirs, Date fromDate) {
        boolean matchAllFiles = fileNameGlob == null || fileNameGlob.equals("*");
        // Directories have a NULL state, so whenever they are needed, either to be returned or to
        // recurse into, NULL-state rows must pass the state filter.
        final boolean queryDirs = includeDirs || recurseSubdirs;

        String statePart;
        // An empty set or the full set means no state restriction. "TRUE" keeps directories;
        // "state IS NOT NULL" drops them. Example: states {raw, tagged} with queryDirs gives
        // "(state IN ('raw','tagged') OR state IS NULL)".
        if (states.size() == 0 || states.equals(getAllStates())) {
            statePart = queryDirs ? "TRUE" : "state IS NOT NULL";
        } else {
            StringBuilder stateIn = new StringBuilder();
            for (State state: states) {
                if (stateIn.length() > 0)
                    stateIn.append(",");
                // State names are spliced into the SQL text, quoted by sqlQuote, rather than bound
                // as parameters.
                stateIn.append(sqlQuote(state.getName()));
            }
            statePart = "state IN (" + stateIn + ")";
            if (queryDirs)
                statePart = "(" + statePart + " OR state IS NULL)";
        }

        Query<Map<String, Object>> query;
        if (matchAllFiles) {
            query = db
                    .createQuery(
                            "SELECT id, name, state, is_dir, last_update, created_from, create_action, exclude FROM \"file\" WHERE parent IS NOT DISTINCT FROM :parent AND "
                                    + statePart)
                    .bind("parent", parentDir.getId());
        } else {
            String nameOperator = "LIKE";
            String nameCompareTo = FileSpec.globToSqlLike(fileNameGlob);
            // A glob without wildcards is compared with "=", so "a.txt" becomes name = 'a.txt',
            // while "*.txt" uses LIKE with the pattern from globToSqlLike.
            if (!FileSpec.containsGlobWildcards(fileNameGlob)) {
                nameOperator = "=";
                nameCompareTo = fileNameGlob;
            }
            query = db
                    .createQuery(
                            "SELECT id, name, state, is_dir, last_update, created_from, create_action, exclude FROM \"file\" WHERE parent IS NOT DISTINCT FROM :parent AND name "
                                    + nameOperator + " :name AND " + statePart)
                    .bind("parent", parentDir.getId())
                    .bind("name", nameCompareTo);
        }
        query.fold(files, new Folder2<Set<CorpusFile>>() {
            @Override
            public Set<CorpusFile> fold(Set<CorpusFile> acc, ResultSet rs, StatementContext context) throws SQLException {
                int id = rs.getInt("id");
                String name = rs.getString("name");
                State state = getState(rs.getString("state"));
                boolean isDir = rs.getBoolean("is_dir");
                Timestamp lastUpdate = rs.getTimestamp("last_update");
                // getInt returns 0 for NULL, so wasNull is checked to restore a null created_from.
                Integer createdFromFile = rs.getInt("created_from");
                if (rs.wasNull())
                    createdFromFile = null;
                String createAction = rs.getString("create_action");
                boolean exclude = rs.getBoolean("exclude");
                CorpusFile cf = new CorpusFile(id, name, parentDir, isDir, state, lastUpdate, createdFromFile,
                        createAction, exclude);

                // Recursion passes a null glob, so the name pattern applies only in parentDir and
                // every name is taken below it. A directory's descendants are added before the
                // directory itself.
                if (cf.isDir()) {
                    if (recurseSubdirs)
                        getFiles(acc, cf, states, null, includeDirs, recurseSubdirs, fromDate);
                }
                // Directories are always recursed into when asked, but added to the result only
                // with includeDirs.
                if (includeDirs || !cf.isDir()) {
                    acc.add(cf);
                }
                return acc;
            }
        });
    }

    /**
     * Each glob is an absolute pattern beginning with "/", whose first character is dropped before
     * splitting. An empty glob stands for the root itself.
     */
    public void getFiles(final Set<CorpusFile> files, Set<State> states, Set<String> globs, final boolean includeDirs,
            final boolean recurseSubdirs, Date fromDate) {
        for (String glob : globs) {
            if (glob.length() == 0) {
                // Root dir
                if (includeDirs)
                    files.add(CorpusFile.ROOT);
                // Recursing from ROOT with a null glob collects every file in the requested
                // states.
                if (recurseSubdirs)
                    // Get all files
                    getFiles(files, CorpusFile.ROOT, states, null, includeDirs, recurseSubdirs, fromDate);
                continue;
            }
            String[] globParts = glob.substring(1).split("/");
            getFiles(files, states, new HashSet<CorpusFile>(Arrays.asList(CorpusFile.ROOT)), globParts, 0,
                    includeDirs, recurseSubdirs, fromDate);
        }
    }

    private void getFiles(Set<CorpusFile> files, Set<State> states, Set<CorpusFile> parentDirs, String[] globParts,
            int currentDepth, boolean includeDirs, boolean recurseSubdirs, Date fromDate) {
        String globPart = globParts[currentDepth];
        boolean isLastPart = currentDepth == globParts.length - 1;
        if (isLastPart) {
            for (CorpusFile dir : parentDirs)
                getFiles(files, dir, states, globPart, includeDirs, recurseSubdirs, fromDate);
        } else {
            // Not at the end yet; collect the entries matching this part of the glob
            // as parents for the next level, regardless of state.
            Set<State> statesToMatch = Collections.emptySet();
            Set<CorpusFile> newParentDirs = new HashSet<CorpusFile>();
            for (CorpusFile dir : parentDirs)
                getFiles(newParentDirs, dir, statesToMatch, globPart, true, false, fromDate);
            getFiles(files, states, newParentDirs, globParts, currentDepth + 1, includeDirs, recurseSubdirs, fromDate);
        }
    }

    /**
     * Doubles each single quote and wraps the result in quotes, so it's becomes 'it''s'.
     */
    private String sqlQuote(String str) {
        return "'" + str.replaceAll("'", "''") + "'";
    }

    /**
     * Plain files are deleted first, in batches of 100 ids, so each IN list stays bounded.
     * Directories are considered only afterwards, once their contents may be gone. The returned
     * count covers files only. All of it is one transaction: an error leaves nothing deleted.
     */
    @Transaction
    public int deleteFiles(Set<CorpusFile> files, boolean deleteEmptyDirs) throws DuctFileException {
        // Starts an explicit transaction on the handle, which commit ends once both passes have
        // finished.
        db.begin();
        StringBuilder idList = new StringBuilder();
        int n = 0;
        for (CorpusFile f : files) {
            if (f.isDir())
                continue;
            if (idList.length() > 0)
                idList.append(",");
            idList.append(f.getId());
            out.verbose("Deleting " + f);
            n++;
            // Flushes every 100 ids: for 250 files the loop deletes two batches of 100, and the
            // last 50 go after the loop.
            if (n % 100 == 0) {
                db.update("DELETE FROM \"file\" WHERE id IN (" + idList + ")");
                idList.delete(0, idList.length());
            }
        }
        if (idList.length() > 0)
            db.update("DELETE FROM \"file\" WHERE id IN (" + idList + ")");

        // Runs inside the same transaction, so isDirEmpty sees the files already deleted. A
        // directory whose only child is another directory in the set is removed only if that child
        // came earlier in the iteration.
        if (deleteEmptyDirs) {
            for (CorpusFile f : files) {
                if (f.isDir() && isDirEmpty(f))
                    db.update("DELETE FROM \"file\" WHERE id = :id", f.getId());
            }
        }
        db.commit();
        return n;
    }

    /**
     * Lists direct children in any state, directories included, without recursing; no rows means
     * empty.
     */
    public boolean isDirEmpty(CorpusFile dir) {
        assert dir != null && dir.isDir(): "Parameter should be a directory";
        Set<CorpusFile> files = new LinkedHashSet<CorpusFile>();
        getFiles(files, dir, getAllStates(), null, true, false, null);
        return files.size() == 0;
    }

    /**
     * Configuration is read once per Database and cached; later changes to the state or rule
     * tables are not picked up.
     */
    private void ensureConfigRead() {
        if (states == null)
            readConfig();
    }

    @Transaction
    private void readConfig() {
        states = db
                .createQuery("SELECT name, description, is_initial, is_final, sort_order FROM state")
                .fold(new LinkedHashMap<String, State>(),
                        new Folder2<Map<String, State>>() {
                            @Override
                            public Map<String, State> fold(Map<String, State> acc, ResultSet rs, StatementContext ctx)
                                    throws SQLException {
                                String name = rs.getString(1);
                                String description = rs.getString(2);
                                boolean isInitial = rs.getBoolean(3);
                                boolean isFinal = rs.getBoolean(4);
                                int sortOrder = rs.getInt(5);
                                acc.put(name, new State(name, description, isInitial, isFinal, sortOrder));
                                return acc;
                            }
                        });
        rules = db
                .createQuery(
                        "SELECT name, description, paths, output_state, input_state, action, exec_order FROM rule")
                .fold(new LinkedHashSet<Rule>(),
                        new Folder2<Set<Rule>>() {
                            @Override
                            public Set<Rule> fold(Set<Rule> acc, ResultSet rs, StatementContext ctx) throws SQLException {
                                String name = rs.getString(1);
                                String description = rs.getString(2);
                                String paths = rs.getString(3);
                                State outputState = getState(rs.getString(4));
                                State inputState = getState(rs.getString(5));
                                String actionName = rs.getString(6);
                                try {
                                    // An action that cannot be instantiated aborts the whole load
                                    // with an unchecked exception naming the action.
                                    Action action = Action.get(env, actionName);
                                    int execOrder = rs.getInt(7);
                                    acc.add(new Rule(name, description, paths, outputState, inputState, action,
                                            execOrder));
                                } catch (DuctActionException e) {
                                    throw new RuntimeException("Error instantiating action: " + actionName, e);
                                }
                                return acc;
                            }
                        });
    }

    /**
     * A null name gives null, the state of a directory. An unknown name is reported through
     * exitInputError together with the list of valid names.
     */
    public State getState(String name) {
        ensureConfigRead();
        if (name == null)
            return null;
        if (!states.containsKey(name))
            out.exitInputError("Invalid state specified: " + name + " (valid states are: "
                    + StringUtil.join(states.keySet(), ", ") + ")");
        return states.get(name);
    }

    /**
     * Builds a new set on every call, keeping the order of the state table.
     */
    public Set<State> getFinalStates() {
        ensureConfigRead();
        Set<State> desiredStates = new LinkedHashSet<State>();
        for (State state: states.values()) {
            if (state.isFinal())
                desiredStates.add(state);
        }
        return desiredStates;
    }

    public Set<State> getInitialStates() {
        ensureConfigRead();
        Set<State> desiredStates = new LinkedHashSet<State>();
        for (State state: states.values()) {
            if (state.isInitial())
                desiredStates.add(state);
        }
        return desiredStates;
    }

    /**
     * Every state whose isInitial flag is false, in state table order.
     */
    public Set<State> getAllStatesExceptInitial() {
        ensureConfigRead();
        Set<State> desiredStates = new LinkedHashSet<State>();
        for (State state: states.values()) {
            if (!state.isInitial())
                desiredStates.add(state);
        }
        return desiredStates;
    }

    /**
     * getFiles compares its states argument against this set, so passing it drops the state
     * filter.
     */
    public Set<State> getAllStates() {
        ensureConfigRead();
        return CollUtil.asSet(states.values());
    }

    public Set<Rule> getAllRules() {
        ensureConfigRead();
        // Returns the cached set itself, so a caller that changes it changes what later calls see.
        return rules;
    }

    /**
     * Log an error.
     *
     * @param inputFile input file
     * @param action action being executed
     * @param outputState output state
     * @param message error message
     * @param e the exception (optional)
     */
    public void logError(CorpusFile inputFile, Action action, State outputState, String message, Throwable e) {
        // A null message is stored as an empty string, and the stack trace column is empty when
        // there is no exception.
        if (message == null)
            message = "";
        String stackTrace = "";
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            stackTrace = sw.toString();
        }
        // inputFile, action and outputState are dereferenced here, so each must be non-null.
        db.execute("INSERT INTO errorlog (input_file, action, output_state, message, stacktrace) "
                        + "VALUES (?, ?, ?, ?, ?)", inputFile.getId(), action.toString(), outputState.getName(), message,
                stackTrace);
    }

    /**
     * Takes effect for rules only if called before the first state or rule lookup, since the
     * configuration is read only once.
     */
    public void setEnv(DuctEnvironment env) {
        this.env = env;
    }

}
