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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Faucet producing XML from a file path that is opened lazily. Its source is the InputSource that
 * the first XML item downstream parses. dispose closes the stream this class opened.
 */
public class XMLFaucet implements IFaucet {

    // Logger
    private static final Logger logger = Logger.getLogger(XMLFaucet.class);

    protected String id;
    protected ISink sink;
    protected boolean hookedUp;
    protected InputStream inputStream;
    protected InputSource inputSource;
    protected String path;

    public XMLFaucet() {
    }

    /**
     * Nothing is opened here, and getSource opens path on its first call.
     */
    public XMLFaucet(String id, String path) {
        this.id = id;
        this.sink = null;
        this.hookedUp = false;
        this.inputStream = null;
        this.inputSource = null;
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
        case XML:
            return true;
        }
        return false;
    }

    @Override
    public void hookupSink(ISink sink) {
        // Verify if the passed sink supports the XML content type
        if (!sink.supportsInput(ContentType.XML)) {
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' must support the XML content type.");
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
        hookedUp = true;
        this.sink.hookupFaucet(this);
    }

    @Override
    public Object getSource(ContentType contentType) {
        // Handle null for unsuported content types
        switch (contentType) {
        case ByteStream:
        case ResultSet:
        case CharStream:
            return null;
        }
        // The input source is cached, so later calls get the same instance.
        if (inputSource != null) {
            return inputSource;
        }
        try {
            FileInputStream i = new FileInputStream(path);
            inputStream = new BufferedInputStream(i);
            inputSource = new InputSource(inputStream);
            // The system id lets the parser resolve relative references against the file.
            inputSource.setSystemId(new File(path).toURI().toString());
            if (logger.isTraceEnabled()) {
                logger.trace("Faucet has created input source " + inputSource + " wrapping stream " + i
                        + " reading from path " + path);
            }
        } catch (FileNotFoundException e) {
            throw new XformationException("Unable to create input stream", e);
        }
        return inputSource;
    }

    @Override
    public void dispose() {
        // Only a stream that getSource opened is closed.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new XformationException("Unable to close input stream", e);
            }
        }
    }

    /**
     * Read a faucet from a data input stream. The order must match writeTo: id, sink class, sink
     * data, path.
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
            sinkClass = Class.forName(sinkClassName, false, XMLFaucet.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new InstantiationException("Unable to load class: " + sinkClassName);
        }
        if (!ISink.class.isAssignableFrom(sinkClass)) {
            throw new InstantiationException("Class is not an ISink: " + sinkClassName);
        }
        // Instantiate a sink, which reads its own data from the same stream
        sink = sinkClass.asSubclass(ISink.class).newInstance();
        sink.readFrom(in);
        // Hook up the faucet to the sink
        hookedUp = true;
        sink.hookupFaucet(this);
        inputStream = null;
        inputSource = null;
        // Read the path
        path = in.readUTF();
    }

    /**
     * Write a faucet to a data output stream.
     * 
     * @param out
     *            output stream towards the location of the faucet
     */
    @Override
    public void writeTo(DataOutputStream out) throws IOException {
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

}
