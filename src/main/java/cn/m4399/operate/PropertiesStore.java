/*
 * Key-value store backed by a .properties file in the SDK main directory; keys and values pass
 * through PreferenceHelper encoding. open creates the file and loads it. If creation fails, the
 * store has no properties or path, so put and save do nothing and the getters return their
 * defaults. Writes stay in memory until save writes the whole set back to the file.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropertiesStore {
    private static final String EXTENSION = ".properties";

    private PropertiesStore() {
    }

    public static PropertiesStore open(String name) {
        PropertiesStore storage = new PropertiesStore();
        // "cfg" becomes "cfg.properties", while "cfg.properties" is kept as is.
        name = name.endsWith(EXTENSION) ? name : name + EXTENSION;
        File destFile = new File(OperateSdk2.getOptions().getMainDir(), name);

        // properties and path are set only when createFile succeeds; otherwise both stay null and
        // isAvailable is false.
        if (FileUtils.createFile(destFile)) {
            storage.properties = loadProperties(destFile);
            storage.path = destFile.getAbsolutePath();
        }

        return storage;
    }

    public static Properties loadProperties(File file) {
        Properties props = new Properties();

        FileInputStream inputFile = null;
        try {
            inputFile = new FileInputStream(file);
            // Load errors are printed and swallowed, so an unreadable file yields an empty or
            // partly filled Properties instead of an exception.
            props.load(inputFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputFile != null) {
                try {
                    inputFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return props;
    }

    public static void saveProperties(File file, Properties props) {
        FileOutputStream outputFile = null;
        try {
            // A missing file is not recreated here, and nothing is written.
            if (!file.exists()) return;

            outputFile = new FileOutputStream(file);
            // store rewrites the file with every entry plus a comment header built from the empty
            // comment string.
            props.store(outputFile, "");
            outputFile.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputFile != null) {
                try {
                    outputFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Properties properties;

    private String path;

    private boolean isAvailable() {
        // The file's existence is checked on each call, so deleting it after open makes every
        // later call fall back, including save.
        return properties != null && !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public PropertiesStore put(String key, Object value) {
        if (isAvailable())
            properties.put(PreferenceHelper.encode(key), PreferenceHelper.encode(String.valueOf(value)));
        return this;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        if (!isAvailable()) return defaultValue;

        if (properties.containsKey(PreferenceHelper.encode(key))) {
            String v = PreferenceHelper.decodeString(properties.getProperty(PreferenceHelper.encode(key)));
            // parseBoolean gives true only for "true" in any case, so any other stored text yields
            // false rather than the default.
            return Boolean.parseBoolean(v);
        }
        return defaultValue;
    }

    public Float getFloat(String key, Float defaultValue) {
        if (!isAvailable()) return defaultValue;

        if (properties.containsKey(PreferenceHelper.encode(key))) {
            String v = PreferenceHelper.decodeString(properties.getProperty(PreferenceHelper.encode(key)));
            try {
                // A stored value that does not parse returns the default instead of throwing;
                // getInt and getLong behave the same way.
                return Float.parseFloat(v);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        if (!isAvailable()) return defaultValue;

        if (properties.containsKey(PreferenceHelper.encode(key))) {
            String v = PreferenceHelper.decodeString(properties.getProperty(PreferenceHelper.encode(key)));
            try {
                // For example, a stored "3.5" fails Integer.parseInt and returns the default.
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public Long getLong(String key, Long defaultValue) {
        if (!isAvailable()) return defaultValue;

        if (properties.containsKey(PreferenceHelper.encode(key))) {
            String v = PreferenceHelper.decodeString(properties.getProperty(PreferenceHelper.encode(key)));
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        if (!isAvailable()) return defaultValue;

        if (properties.containsKey(PreferenceHelper.encode(key)))
            return PreferenceHelper.decodeString(properties.getProperty(PreferenceHelper.encode(key)));
        return defaultValue;
    }

    public void save() {
        if (isAvailable()) {
            File file = new File(path);
            if (FileUtils.createFile(file)) saveProperties(file, properties);
        }
    }
}
