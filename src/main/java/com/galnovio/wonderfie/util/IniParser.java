/*
 * Reads INI-style text, one trimmed line at a time, into a map from section name to Properties. A
 * header line switches the current section, and repeating a header adds to the same Properties.
 * key=value lines go into the current section, while lines before any header and lines without '='
 * are dropped. The current section stays in fields between parseLine calls, so a second load keeps
 * using the last section until its first header.
 */
package com.galnovio.wonderfie.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class IniParser {

    protected HashMap<String, Properties> sections = new HashMap<>();

    private transient String currentSection;
    private transient Properties currentProperties;

    public String getValue(String section, String key) {
        Properties pps = sections.get(section);
        if (pps == null)
            return null;
        return pps.getProperty(key);
    }

    protected void parseLines(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            parseLine(line);
        }
    }

    public void load(InputStream in) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        parseLines(reader);

        reader.close();
    }

    protected void parseLine(String line) {

        line = line.trim();
        if (line.matches("\\[.*\\]")) {
            // Example: "[video]" gives section video. The brackets must open and close the trimmed
            // line.
            currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
            currentProperties = sections.containsKey(currentSection) ? sections.get(currentSection) : new Properties();
            sections.put(currentSection, currentProperties);
        } else if (line.matches(".*=.*")) {

            if (currentProperties != null) {

                // Splits at the first '=' without trimming around it. "a=b=c" stores key a with
                // value b=c, and "a = b" stores key "a " with value " b". A later duplicate key
                // overwrites the earlier value.
                int i = line.indexOf('=');

                String name = line.substring(0, i);
                String value = line.substring(i + 1);

                currentProperties.setProperty(name, value);
            }
        }
    }

    /**
     * Returns the live Properties held by the parser, so changes to it show up in getValue.
     * Returns null for an unknown section.
     */
    public Properties getSection(String string) {

        Properties properties = sections.get(string);

        return properties == null ? null : properties;
    }

}
