/*
 * Builds a TuxFieldTable from a text field-table file, one field per line, numbering each field
 * from the latest base and tagging it with the position of its type in TYPES. A missing file, a
 * bad number or a missing token ends in WebtConfigException, and so does an unknown type.
 */
package tmax.jtc.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import tmax.webt.WebtConfigException;

public class TuxFieldGen
{
    /**
     * Order matters: a type's index in this array is the value placed in the id's high bits.
     */
    private static final String[] TYPES = {"short", "long", "char", "float", "double", "string", "carray"};

    /**
     * Reads a field table: "*base N" lines, then "name number type [flag] [comment]" lines; '#'
     * starts a comment. The id is base + number with the type index above bit 25 (FML32) or bit
     * 13 (FML16).
     */
    public static TuxFieldTable createFieldTableFromFile(String path, boolean isFML32)
    {
        TuxFieldTable table = new TuxFieldTable();
        // Lines before the first *base line count from 0, and each *base line applies to the lines
        // after it.
        int base = 0;
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    StringTokenizer tokens = new StringTokenizer(line);
                    if (!tokens.hasMoreTokens()) {
                        continue;
                    }
                    String name = tokens.nextToken();
                    if (name.startsWith("#")) {
                        continue;
                    }
                    if (name.equals("*base")) {
                        base = Integer.parseInt(tokens.nextToken());
                        continue;
                    }
                    int number = base + Integer.parseInt(tokens.nextToken());
                    // Tokens after the type, such as a flag or a comment, are never read.
                    String type = tokens.nextToken();
                    int index = 0;
                    while (index < TYPES.length && !TYPES[index].equals(type)) {
                        index++;
                    }
                    if (index == TYPES.length) {
                        throw new WebtConfigException("invalid field type " + type + " in " + path);
                    }
                    // For example, with base 100 the line "F 5 long" gives 105 | (1 << 25) =
                    // 33554537 for FML32 and 105 | (1 << 13) = 8297 for FML16.
                    table.addField(name, (index << (isFML32 ? 25 : 13)) | number);
                }
            } finally {
                in.close();
            }
        } catch (IOException | NumberFormatException | NoSuchElementException e) {
            throw new WebtConfigException("fail to read field table " + path, e);
        }
        return table;
    }
}
