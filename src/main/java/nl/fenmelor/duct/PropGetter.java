/*
 * Reads typed settings by name on top of one string lookup that each subclass supplies. Every
 * typed getter calls getStr and uses its default only when that lookup returns null. Factory
 * methods build lookups over a Properties object, over nothing, or over a properties file read as
 * UTF-8. withPrefix wraps another getter so that names are looked up as "prefix.name".
 */
package nl.fenmelor.duct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import nl.fenmelor.duct.exceptions.DuctActionException;

/**
 * Class for getting properties of some kind.
 */
public abstract class PropGetter {

    public abstract String getStr(String name);

    public String getStr(String name, String defaultValue) {
        String v = getStr(name);
        if (v == null)
            return defaultValue;
        return v;
    }

    public boolean getBool(String name, boolean defaultValue) {
        String str = getStr(name);
        if (str == null)
            return defaultValue;
        // Matching ignores case, so "YES" gives true; any other value that is present, such as "",
        // "false" or "on", gives false rather than the default.
        return str.equalsIgnoreCase("true") || str.equalsIgnoreCase("t")
                || str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("1");
    }

    public boolean getBool(String name) {
        return getBool(name, false);
    }

    public int getInt(String name, int defaultValue) {
        String str = getStr(name);
        if (str == null)
            return defaultValue;
        // A value that is present but not a number, including "", throws NumberFormatException
        // instead of falling back to the default.
        return Integer.parseInt(str);
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public double getFloat(String name, double defaultValue) {
        String str = getStr(name);
        if (str == null)
            return defaultValue;
        return Double.parseDouble(str);
    }

    public double getFloat(String name) {
        return getFloat(name, 0.0);
    }

    public File getFile(String name, File defaultValue) {
        String str = getStr(name);
        if (str == null)
            return defaultValue;
        return new File(str);
    }

    public File getFile(String name) {
        return getFile(name, null);
    }

    public static PropGetter fromProperties(Properties properties) {
        return new PropGetter() {
            @Override
            public String getStr(String name) {
                return properties.getProperty(name);
            }
        };
    }

    public static PropGetter empty() {
        return new PropGetter() {
            @Override
            public String getStr(String name) {
                return null;
            }
        };
    }

    public PropGetter withPrefix(String prefix) {
        PropGetter outer = this;
        return new PropGetter() {
            @Override
            public String getStr(String name) {
                // Prefixes nest from the inside out:
                // getter.withPrefix("a").withPrefix("b").getStr("x") looks up "a.b.x".
                return outer.getStr(prefix + "." + name);
            }
        };
    }

    public static PropGetter fromFile(File dir, String name) throws DuctActionException {
        // For example, name "foo" reads dir/foo.properties.
        return fromFile(new File(dir, name + ".properties"));
    }

    public static PropGetter fromFile(File file) throws DuctActionException {
        try {
            if (file.exists()) {
                // try-with-resources closes the reader once the properties are loaded and before
                // the getter is returned.
                try (Reader in = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), DuctRunner.DEFAULT_ENCODING))) {
                    Properties properties = new Properties();
                    properties.load(in);
                    return fromProperties(properties);
                }
            }
            // A missing file is not an error; the empty getter makes every lookup return its
            // default, and only a failure while reading raises DuctActionException.
            return empty();
        } catch (IOException e) {
            throw new DuctActionException("Could not read properties file: " + file, e);
        }
    }

}
