/*
 * Passes bytes through unchanged by returning a fresh copy of each requested buffer range.
 */
package com.selmevia.dist.proc.pipeline;

import java.util.Arrays;

public class IdentityStreamToStreamPipelineItem
        extends
            StreamToStreamPipelineItem {

    public IdentityStreamToStreamPipelineItem() {
        super();
    }

    public IdentityStreamToStreamPipelineItem(String itemId) {
        super(itemId);
    }

    @Override
    public byte[] transformBuffer(byte[] buf, int off, int len) {
        // A length of -1 yields an empty array; otherwise off 0, len 4 copies indices 0 to 3.
        if (len == -1) {
            return new byte[0];
        }

        return Arrays.copyOfRange(buf, off, off + len);
    }
}
