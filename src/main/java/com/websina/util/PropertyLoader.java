package com.websina.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads properties files from the system class path.
 */
public class PropertyLoader {
    /**
     * @param name  the file's name without ".properties", e.g. conf/group
     * @return      the properties it holds
     * @throws RuntimeException when the file is not on the class path or can't be read
     */
    public static Properties getProperties(String name) {
        String file = name + ".properties";
        InputStream in = ClassLoader.getSystemResourceAsStream(file);
        if (in == null) throw new RuntimeException(file + " was not found on the class path");
        Properties props = new Properties();
        try {
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Reading " + file + " failed: " + e);
        }
        return props;
    }
}
