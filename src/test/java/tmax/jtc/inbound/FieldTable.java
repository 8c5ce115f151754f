/*
 * Registers eight fields, each id packing a type index shifted left 25 over 300 plus its position.
 */
package tmax.jtc.inbound;

import tmax.jtc.util.TuxFieldTable;

/** The FML32 field table named by tux.default.table. */
public class FieldTable extends TuxFieldTable {
    static final String[] NAMES = {"SMALL", "COUNT", "FLAG", "RATIO", "RATE", "NAME", "DATA", "RESULT"};
    static final int[] TYPES = {0, 1, 2, 3, 4, 5, 6, 5};

    public FieldTable() {
        for (int i = 0; i < NAMES.length; i++) {
            // E.g. COUNT, type 1 at position 1: 1 << 25 | 301 = 33554733.
            addField(NAMES[i], TYPES[i] << 25 | (300 + i));
        }
    }
}
