package com.websina.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes text files a line at a time.
 */
public class FileUtil {
    /**
     * @param path  the file to read
     * @return      its lines
     */
    public static String[] copyFileToTextArray(String path) throws IOException {
        List lines = new ArrayList();
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = in.readLine()) != null) lines.add(line);
        } finally {
            in.close();
        }
        return (String[]) lines.toArray(new String[0]);
    }

    /**
     * Writes the lines to the file, one a line, in place of what it held.
     */
    public static void copyTextArrayToFile(String[] lines, String path) throws IOException {
        BufferedWriter out = new BufferedWriter(new FileWriter(path));
        try {
            for (int i = 0; i < lines.length; i++) {
                out.write(lines[i]);
                out.newLine();
            }
        } finally {
            out.close();
        }
    }
}
