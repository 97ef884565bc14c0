/*
 * Passes characters through unchanged by returning a fresh copy of each requested buffer range.
 */
package com.selmevia.dist.proc.pipeline;

import java.util.Arrays;

public class IdentityReaderToWriterPipelineItem
        extends
            ReaderToWriterPipelineItem {

    public IdentityReaderToWriterPipelineItem() {
        super();
    }

    public IdentityReaderToWriterPipelineItem(String itemId) {
        super(itemId);
    }

    @Override
    public char[] transformBuffer(char[] cbuf, int off, int len) {
        // A length of -1 yields an empty array; otherwise off 2, len 3 copies indices 2 to 4.
        if (len == -1) {
            return new char[0];
        }
        return Arrays.copyOfRange(cbuf, off, off + len);
    }
}
