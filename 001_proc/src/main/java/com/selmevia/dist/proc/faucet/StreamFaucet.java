package com.selmevia.dist.proc.faucet;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.ISplitPipelineItem;
import com.selmevia.dist.proc.model.XformationException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Faucet producing a ByteStream from either an InputStream supplied by the caller or a file path
 * that is opened lazily. Only the file form can be written by writeTo, and only a stream this
 * class opened is closed by dispose.
 */
public class StreamFaucet implements IFaucet {

    // Logger
    private static final Logger logger = Logger.getLogger(StreamFaucet.class);

    protected String id;
    protected ISink sink;
    protected boolean hookedUp;
    protected Type type;
    protected InputStream inputStream;
    protected String path;

    public StreamFaucet() {
    }

    /**
     * InputStream mode: the stream belongs to the caller. dispose leaves it open and writeTo
     * refuses this faucet.
     */
    public StreamFaucet(String id, InputStream is) {
        this.id = id;
        this.sink = null;
        this.hookedUp = false;
        type = Type.InputStream;
        inputStream = is;
        path = null;
    }

    /**
     * File mode: nothing is opened here, and getSource opens path on its first call.
     */
    public StreamFaucet(String id, String path) {
        this.id = id;
        this.sink = null;
        this.hookedUp = false;
        this.type = Type.File;
        this.inputStream = null;
        this.path = path;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ISink getSink() {
        return sink;
    }

    @Override
    public boolean supportsOutput(ContentType contentType) {
        switch (contentType) {
        case ByteStream:
            return true;
        }
        return false;
    }

    @Override
    public void hookupSink(ISink sink) {
        // Verify if the passed sink supports the ByteStream content type
        if (!sink.supportsInput(ContentType.ByteStream)) {
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' must support the ByteStream content type.");
        }
        // Verify the type of the passed sink
        if (sink instanceof IMuxSink) {
            throw new IllegalArgumentException("Sink '" + sink.getId()
                    + "' is an IMuxSink instance. This is not allowed.");
        }
        if (sink instanceof ISinkTemplate) {
            throw new IllegalArgumentException("Sink '" + sink.getId()
                    + "' is an ISinkTemplate instance. This is not allowed.");
        }

        // Do not allow duplicate requests
        if (hookedUp && this.sink == sink) {
            return;
        }

        // If the fauced has already been hooked up throw exception
        if (hookedUp) {
            throw new XformationException("Trying to hook up an already hooked up faucet.");
        }
        // Hook up faucet
        this.sink = sink;
        // hookedUp is set before the sink is notified, so a callback into hookupSink with this
        // same sink hits the early return.
        hookedUp = true;
        this.sink.hookupFaucet(this);
    }

    @Override
    public Object getSource(ContentType contentType) {
        // Handle null for unsuported content types
        switch (contentType) {
        case XML:
        case ResultSet:
        case CharStream:
            return null;
        }
        // If a stream has been set then return it
        if (inputStream != null) {
            // The stream is cached, so later calls get the same instance, already advanced by any
            // earlier reads.
            return inputStream;
        }
        // Based on the type create an input stream
        switch (type) {
        case File:
            try {
                FileInputStream i = new FileInputStream(path);
                inputStream = new BufferedInputStream(i);
                if (logger.isTraceEnabled()) {
                    logger.trace("Faucet has created reader " + inputStream + " wrapping reader " + i
                            + " reading from path " + path);
                }
            } catch (FileNotFoundException e) {
                throw new XformationException("Unable to create input stream", e);
            }
            break;
        }
        // In InputStream mode with a null stream, this returns null.
        return inputStream;
    }

    @Override
    public void dispose() {
        // Based on the type close the stream/reader
        switch (type) {
        // Only File mode closes, because only then did this faucet open the stream. It is
        // null-checked because getSource may have failed or never run.
        case File:
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                throw new XformationException("Unable to close input stream", e);
            }
            break;
        }
    }

    /**
     * Read a faucet from a data input stream.
     * 
     * Read a faucet from a data input stream.
     * 
     * @param in
     *            input stream towards the location of the faucet
     */
    @Override
    public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
        // Read the id
        id = in.readUTF();
        // Read the sink class name
        String sinkClassName = in.readUTF();
        Class<?> sinkClass;
        try {
            // The class is loaded without initialization, so the ISink check runs before any of
            // its code. newInstance needs a public no-argument constructor.
            sinkClass = Class.forName(sinkClassName, false, StreamFaucet.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new InstantiationException("Unable to load class: " + sinkClassName);
        }
        if (!ISink.class.isAssignableFrom(sinkClass)) {
            throw new InstantiationException("Class is not an ISink: " + sinkClassName);
        }
        // Instantiate a sink
        sink = sinkClass.asSubclass(ISink.class).newInstance();
        // The sink reads its own data from the same stream. The order must match writeTo: id, sink
        // class, sink data, path.
        sink.readFrom(in);
        // Hook up the faucet to the sink
        hookedUp = true;
        sink.hookupFaucet(this);
        // Set the type to file
        type = Type.File;
        // A deserialized faucet is always in File mode, so getSource reopens the stream from path.
        inputStream = null;
        // Read the path
        path = in.readUTF();
    }

    /**
     * Write a faucet to a data output stream.
     * 
     * Write a faucet to a data output stream. Only faucets of type
     * {@link com.selmevia.dist.proc.faucet.StreamFaucet.Type#File} are
     * serializable.
     * 
     * @param out
     *            output stream towards the location of the faucet
     */
    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // If the type of the faucet is not File then throw exception
        if (type != Type.File) {
            throw new XformationException("Only StreamFaucets of type Type.File can be streamed.");
        }
        // Write the id
        out.writeUTF(id);
        // Write the sink class name
        out.writeUTF(sink.getClass().getName());
        // Serialize the sink
        sink.writeTo(out);
        // Write the path
        out.writeUTF(path);
    }

    @Override
    public List<ISink> getTerminalSinks() {
        // Follows the chain through sinks that are themselves faucets or split items. A plain sink
        // is itself terminal.
        if (sink instanceof IFaucet) {
            return ((IFaucet) sink).getTerminalSinks();
        } else if (sink instanceof ISplitPipelineItem) {
            return ((ISplitPipelineItem) sink).getTerminalSinks();
        } else {
            return Collections.singletonList(sink);
        }
    }

    /**
     * Only File survives a writeTo/readFrom round trip.
     */
    protected enum Type {
        File, InputStream
    }

}
