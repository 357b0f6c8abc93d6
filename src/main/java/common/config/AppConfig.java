package common.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Application settings, read once from config.properties in the working directory.
 * Keys are written Section.key; getSString reads them from the current section.
 */
public class AppConfig {
    static final String FILE_NAME = "config.properties";
    private static AppConfig instance;

    Properties properties = new Properties();
    String section = "";

    AppConfig() {
        try (InputStream in = new FileInputStream(FILE_NAME)) {
            properties.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read " + FILE_NAME, ex);
        }
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null)
            instance = new AppConfig();
        return instance;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getSString(String key) {
        return properties.getProperty(section + "." + key);
    }
}
