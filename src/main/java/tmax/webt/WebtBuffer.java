package tmax.webt;

import tmax.webt.io.WebtHeader;

public interface WebtBuffer
{
    /** Buffer type names by number, shared by WebT and JTC buffers. */
    String[] BUFFER_TYPE = {"CARRAY", "STRING", "FIELD", "UNDEFINED", "UNDEFINED", "FML", "FML32"};

    WebtHeader getHeader();
}
