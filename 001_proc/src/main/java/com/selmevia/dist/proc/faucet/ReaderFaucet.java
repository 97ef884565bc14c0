package com.selmevia.dist.proc.faucet;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.ISplitPipelineItem;
import com.selmevia.dist.proc.model.XformationException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Faucet producing a CharStream from either a Reader supplied by the caller or a file path that is
 * opened lazily. Only the file form can be written by writeTo. Only a reader that this class
 * opened is closed by dispose.
 */
public class ReaderFaucet implements IFaucet {

    // Logger
    private static final Logger logger = Logger.getLogger(ReaderFaucet.class);

    protected String id;
    protected ISink sink;
    protected boolean hookedUp;
    protected Type type;
    protected Reader reader;
    protected String path;
    protected String inputCharset;

    public ReaderFaucet() {
    }

    /**
     * Reader mode: the reader belongs to the caller. dispose leaves it open and writeTo refuses
     * this faucet.
     */
    public ReaderFaucet(String id, Reader reader) {
        this.id = id;
        this.sink = null;
        this.hookedUp = false;
        type = Type.Reader;
        this.reader = reader;
        path = null;
        inputCharset = null;
    }

    /**
     * File mode: nothing is opened here, and getSource opens path on its first call. A null
     * inputCharset means the platform default charset is used.
     */
    public ReaderFaucet(String id, String path, String inputCharset) {
        this.id = id;
        this.sink = null;
        this.hookedUp = false;
        this.type = Type.File;
        this.reader = null;
        this.path = path;
        this.inputCharset = inputCharset;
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
        case CharStream:
            return true;
        }
        return false;
    }

    @Override
    public void hookupSink(ISink sink) {
        // Verify if the passed sink supports the CharStream content type
        if (!sink.supportsInput(ContentType.CharStream)) {
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' must support the CharStream content type.");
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
            // Hooking up the same sink a second time does nothing.
            return;
        }

        // If the fauced has already been hooked up throw exception
        if (hookedUp) {
            throw new XformationException("Trying to hook up an already hooked up faucet.");
        }
        // Hook up faucet
        this.sink = sink;
        // hookedUp is set before the sink is notified. If the sink calls back into hookupSink with
        // this faucet's own sink, the duplicate check above returns instead of throwing.
        hookedUp = true;
        this.sink.hookupFaucet(this);
    }

    @Override
    public Object getSource(ContentType contentType) {
        // Handle null for unsuported content types
        switch (contentType) {
        case XML:
        case ResultSet:
        case ByteStream:
            return null;
        }
        // If a reader has been set then return it
        if (reader != null) {
            // The reader is cached, so later calls get the same instance, already advanced by any
            // earlier reads.
            return reader;
        }
        // Based on the type create a reader
        switch (type) {
        case File:
            try {
                // If the character set has not been set then use the platform default
                if (inputCharset == null) {
                    // FileReader decodes with the platform default charset.
                    FileReader r = new FileReader(path);
                    reader = new BufferedReader(r);
                    if (logger.isTraceEnabled()) {
                        logger.trace("Faucet has created reader " + reader + " wrapping reader " + r
                                + " reading from path " + path);
                    }
                } else {
                    FileInputStream i = new FileInputStream(path);
                    // An unknown charset name fails here and a missing file fails above. Both are
                    // rethrown below as XformationException, the opened file closed first.
                    InputStreamReader r;
                    try {
                        r = new InputStreamReader(i, inputCharset);
                    } catch (IOException e) {
                        i.close();
                        throw e;
                    }
                    reader = new BufferedReader(r);
                    if (logger.isTraceEnabled()) {
                        logger.trace("Faucet has created reader " + reader + " wrapping reader " + r
                                + " wrapping input stream " + i + " reading from path " + path);
                    }
                }
            } catch (Exception e) {
                throw new XformationException("Unable to create input stream", e);
            }
            break;
        }
        // In Reader mode with a null reader, this returns null.
        return reader;
    }

    @Override
    public void dispose() {
        // Based on the type close the stream/reader
        switch (type) {
        // Only File mode closes, because only then did this faucet open the reader. A Reader
        // passed in stays the caller's to close. It is null-checked because getSource may have
        // failed or never run.
        case File:
            try {
                if (reader != null) {
                    reader.close();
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
            // The class is loaded without initialization, so the ISink check below runs before any
            // of its code. newInstance needs a public no-argument constructor.
            sinkClass = Class.forName(sinkClassName, false, ReaderFaucet.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new InstantiationException("Unable to load class: " + sinkClassName);
        }
        if (!ISink.class.isAssignableFrom(sinkClass)) {
            throw new InstantiationException("Class is not an ISink: " + sinkClassName);
        }
        // Instantiate a sink
        sink = sinkClass.asSubclass(ISink.class).newInstance();
        // The sink reads its own data from the same stream. The order here must match writeTo: id,
        // sink class, sink data, path, charset.
        sink.readFrom(in);
        // Hook up the faucet to the sink
        hookedUp = true;
        sink.hookupFaucet(this);
        // Set the type to file
        type = Type.File;
        // A deserialized faucet is always in File mode, so getSource reopens the reader from path.
        reader = null;
        // Read the path and the character set to be used
        path = in.readUTF();
        inputCharset = in.readUTF();
        // An empty name stands for the null (platform default) charset.
        if (inputCharset.isEmpty()) {
            inputCharset = null;
        }
    }

    /**
     * Write a faucet to a data output stream.
     * 
     * Write a faucet to a data output stream. Only faucets of type
     * {@link com.selmevia.dist.proc.faucet.ReaderFaucet.Type#File} are
     * serializable.
     * 
     * @param out
     *            output stream towards the location of the faucet
     */
    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // If the type of the faucet is not File then throw exception
        if (type != Type.File) {
            throw new XformationException("Only ReaderFaucets of type Type.File can be streamed.");
        }
        // Write the id
        out.writeUTF(id);
        // Write the sink class name
        out.writeUTF(sink.getClass().getName());
        // Serialize the sink
        sink.writeTo(out);
        // Write the path and the character set to be used
        out.writeUTF(path);
        out.writeUTF(inputCharset == null ? "" : inputCharset);
    }

    @Override
    public List<ISink> getTerminalSinks() {
        // Follows the chain through sinks that are themselves faucets or split items. A plain sink
        // is itself the terminal one.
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
        File, Reader
    }

}
