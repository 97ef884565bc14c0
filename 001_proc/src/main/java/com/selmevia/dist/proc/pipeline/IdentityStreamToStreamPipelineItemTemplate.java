/*
 * Template form of the byte identity item: transformBuffer copies buf from off to off plus len, or
 * returns empty for -1.
 */
package com.selmevia.dist.proc.pipeline;

import java.util.Arrays;

public class IdentityStreamToStreamPipelineItemTemplate
        extends
            StreamToStreamPipelineItemTemplate {

    @Override
    public byte[] transformBuffer(byte[] buf, int off, int len) {
        if (len == -1) {
            return new byte[0];
        }

        return Arrays.copyOfRange(buf, off, off + len);
    }

}
