/*
 * Template form of the character identity item: transformBuffer copies cbuf from off to off plus
 * len, or returns empty for -1.
 */
package com.selmevia.dist.proc.pipeline;

import java.util.Arrays;

public class IdentityReaderToWriterPipelineItemTemplate
        extends
            ReaderToWriterPipelineItemTemplate {

    @Override
    public char[] transformBuffer(char[] cbuf, int off, int len) {
        if (len == -1) {
            return new char[0];
        }
        return Arrays.copyOfRange(cbuf, off, off + len);
    }
}
