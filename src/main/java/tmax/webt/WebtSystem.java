/*
 * Holds two process-wide settings: the field names read from a field definition file, and the
 * charset used to turn field bytes into text. createDefaultFieldKeyTable builds a whole new
 * name-to-number table and swaps it in only after the file has been read without error.
 * hasFieldKey answers from whichever table is current. WebtFieldElement reads the charset whenever
 * it converts a value.
 */
package tmax.webt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class WebtSystem
{
    /**
     * Field name to field number; empty until a file has been loaded.
     */
    private static Map fieldKeys = new HashMap();
    private static Charset charset = Charset.defaultCharset();

    /**
     * Reads a field definition file: one field a line, "name number type"; '#' starts a comment.
     */
    public static void createDefaultFieldKeyTable(String fdlFile) throws IOException
    {
        // Filled in a new map, so a file that fails partway leaves the previous table in use.
        Map keys = new HashMap();
        BufferedReader in = new BufferedReader(new FileReader(fdlFile));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int comment = line.indexOf('#');
                // Everything from '#' to the end of the line is dropped before the words are split
                // on whitespace.
                StringTokenizer tokens = new StringTokenizer(comment < 0 ? line : line.substring(0, comment));
                if (!tokens.hasMoreTokens()) {
                    continue;
                }
                // A line needs at least three words; only the name and number are kept, and the
                // type is not checked. A name that appears twice keeps its last number.
                if (tokens.countTokens() < 3) {
                    throw new IOException("invalid field definition : " + line);
                }
                String name = tokens.nextToken();
                try {
                    keys.put(name, Integer.valueOf(tokens.nextToken()));
                } catch (NumberFormatException e) {
                    // A number that isn't a decimal int, for example "12a", rejects the whole
                    // file.
                    throw new IOException("invalid field number : " + line);
                }
            }
        } finally {
            // The reader is closed on every path, including the exceptions above.
            in.close();
        }
        fieldKeys = keys;
    }

    public static boolean hasFieldKey(String name)
    {
        return fieldKeys.containsKey(name);
    }

    public static void setDefaultCharset(String name)
    {
        // An unknown or unsupported name throws from Charset.forName and leaves the current
        // charset in place.
        charset = Charset.forName(name);
    }

    public static Charset getDefaultCharset()
    {
        return charset;
    }
}
