package nl.fenmelor.duct;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A file/directory entry in the database.
 */
public class CorpusFile implements Comparable<CorpusFile> {
	public static final CorpusFile ROOT = new CorpusFile(0, "", null, true, null, null, null, null, false);

	static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private int id;

	private String name;

	private CorpusFile parentDir = null;

	private int parentId;

	private Database db;

	private boolean isDir;

	private State state;

	private Timestamp lastUpdate;

	private Integer createdFromFile;

	private String createAction;

	private boolean exclude;

	private String fullPath;

	public CorpusFile(int id, String name, CorpusFile parentDir, boolean isDir, State state, Timestamp lastUpdate,
			Integer createdFromFile, String createAction, boolean exclude) {
		this.id = id;
		this.name = name;
		this.parentDir = parentDir;
		// -1 marks "no parent", which ensureParentRead treats as top level.
		this.parentId = parentDir == null ? -1 : parentDir.getId();
		this.isDir = isDir;
		this.state = state;
		this.lastUpdate = lastUpdate;
		this.createdFromFile = createdFromFile;
		this.createAction = createAction;
		this.exclude = exclude;
	}

	public CorpusFile(Database db, int id, String name, int parentId, boolean isDir, State state, Timestamp lastUpdate,
			Integer createdFromFile, String createAction, boolean exclude) {
		this.db = db;
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.isDir = isDir;
		this.state = state;
		this.lastUpdate = lastUpdate;
		this.createdFromFile = createdFromFile;
		this.createAction = createAction;
		this.exclude = exclude;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getParentId() {
		return parentId;
	}

	public CorpusFile getParentDir() {
		ensureParentRead();
		return parentDir;
	}

	/**
	 * Loads the parent at most once. A negative parentId means there is no parent, as set by the
	 * first constructor for a null parentDir. After the lookup db is dropped, so later calls
	 * depend on parentDir being set.
	 */
	private void ensureParentRead() {
		if (parentId < 0)
			return;
		if (parentDir != null)
			return;
		parentDir = db.getFile(parentId);
		db = null;
	}

	/**
	 * Does this CorpusFile represent a directory?
	 * 
	 * @return true iff this CorpusFile is a directory
	 */
	public boolean isDir() {
		return isDir;
	}

	public State getState() {
		return state;
	}

	/**
	 * The modification date recorded for this CorpusFile.
	 * 
	 * @return the modification date
	 */
	public Timestamp getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * If this file was created as a result of processing another file with an
	 * action, this returns the id of that other file.
	 * 
	 * @return the file id, or null if none
	 */
	public Integer getCreatedFromFile() {
		return createdFromFile;
	}

	public boolean isExcluded() {
		return exclude;
	}

	/**
	 * Identity is the database id alone; hashCode must stay consistent with this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CorpusFile) {
			return ((CorpusFile) obj).id == id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Integer.valueOf(id).hashCode();
	}

	@Override
	public String toString() {
		return show(true, false);
	}

	/**
	 * Files need a non-null state here; directories never read it.
	 */
	public String show(boolean showFullPath, boolean hideState) {
		String fileName = showFullPath ? getFullPathDisplay() : name;
		if (isDir)
			return "[" + fileName + "]";
		else if (hideState)
			return fileName;
		else
			return fileName + "@" + state.getName();
	}

	public String getFullPathDisplay() {
		String fp = getFullPath();
		if (fp.length() == 0)
			fp = "/";
		return fp;
	}

	public String shortDesc() {
		if (isDir)
			return "[" + name + "]";
		return name + "@" + state.getName();
	}

	/**
	 * Cached after the first call. The top level gives "" and each level adds "/" + name, so root
	 * > docs > a.txt gives "/docs/a.txt".
	 */
	public String getFullPath() {
		ensureParentRead();
		if (fullPath == null) {
			if (parentDir == null)
				fullPath = "";
			else
				fullPath = parentDir.getFullPath() + "/" + name;
		}
		return fullPath;
	}

	/**
	 * Files sort before directories, since false < true. Files are then ordered by state, and all
	 * entries finally by full path.
	 */
	@Override
	public int compareTo(CorpusFile o) {
		int c = Boolean.compare(isDir, o.isDir);
		if (c != 0)
			return c;
		if (!isDir) {
			c = state.compareTo(o.state);
			if (c != 0)
				return c;
		}
		return getFullPath().compareTo(o.getFullPath());
	}

	/**
	 * Get the path of this CorpusFile relative to a directory on its ancestral
	 * path. If that directory is not found, the path from the root is returned.
	 * 
	 * @param toDir the directory to find on our ancestral path
	 * @return the relative path
	 */
	public String getRelativePath(CorpusFile toDir) {
		assert toDir != null && toDir.isDir : "toDir must be a directory!";
		ensureParentRead();
		// Ancestors are matched by equals, so by id. If toDir is never met, the walk stops at
		// the top and yields the path from the root, with a leading "/".
		if (toDir.equals(this) || parentDir == null)
			return "";
		if (parentDir.equals(toDir))
			return name;
		return parentDir.getRelativePath(toDir) + "/" + name;
	}

	public String modTimeString() {
		return df.format(lastUpdate);
	}

	public String getCreateAction() {
		return createAction;
	}
}
