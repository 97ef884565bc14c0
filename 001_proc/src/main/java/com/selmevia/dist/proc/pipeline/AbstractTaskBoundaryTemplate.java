package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.cluster.ClusterRunnable;
import com.selmevia.dist.proc.cluster.IPipedInput;
import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.FaucetAdapter;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.IPipelineItemTemplate;
import com.selmevia.dist.proc.model.ISimplePipelineItem;
import com.selmevia.dist.proc.model.ISimplePipelineItemTemplate;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.ISplitPipelineItem;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Boundary between the local task side and the remote cluster task side of a pipeline. The
 * template is cloned once per pipeline instance. It is shipped with writeTo()/readFrom(), and
 * readFrom() marks a shipped clone as the remote side.
 */
public abstract class AbstractTaskBoundaryTemplate
        implements
            ISimplePipelineItemTemplate {

    /**
     * The content type requested from the boundary's source, both when a clone
     * is created in {@link AbstractTaskBoundaryTemplate#createClone(IPipelineItem)}
     * and when the boundary is consumed.
     *
     * @return the content type this boundary works with
     */
    protected abstract ContentType getSupportedFaucetContentType();

    @Override
    public void createClone(IPipelineItem itemToCloneSinkFor) {
        try {
            // Needs a public no-arg constructor in every subclass. Any failure here is wrapped in
            // the XformationException below.
            AbstractTaskBoundaryTemplate clone = this.getClass().newInstance();

            // The clone keeps the template's id but starts unhooked and without a sink or faucet,
            // so the hookup calls below attach it instead of throwing.
            clone.id = this.id;

            clone.isClone = true;

            clone.hookedUpFaucet = false;
            clone.hookedUpSink = false;

            clone.sink = null;
            clone.faucet = null;

            // Side is inherited from the template; the remote address is filled in later by
            // handleMuxSwitch() on another boundary.
            clone.isRemoteTaskSide = this.isRemoteTaskSide;

            clone.remoteServerIP = null;
            clone.remoteServerPort = 0;

            if (itemToCloneSinkFor instanceof ISimplePipelineItem) {
                ((ISimplePipelineItem) itemToCloneSinkFor).hookupSink(clone);
            } else if (itemToCloneSinkFor instanceof FaucetAdapter) {
                ((FaucetAdapter) itemToCloneSinkFor).hookupSink(clone);
            }

            // The template must already have a sink. A downstream template is cloned with this
            // clone as its upstream item, which clones the rest of the chain; a concrete sink is
            // attached directly.
            if (sink instanceof ISinkTemplate) {
                ((ISinkTemplate) sink).createClone(clone);
            } else {
                sink.hookupFaucet(clone);
            }

            // Only a local-side clone feeding a non-mux sink gets its own cluster task. Its source
            // is requested with the same content type consume() uses, before the clone is
            // submitted.
            if (!isRemoteTaskSide && !(sink instanceof IMuxSink)) {

                clone.getSource(this.getSupportedFaucetContentType());

                ExecutorsHelper.getInstance().executeInCluster(new ClusterRunnable(clone));
            }

        } catch (Exception e) {
            throw new XformationException("Unable to create clone", e);
        }

    }

    private static final Logger logger = Logger.getLogger(AbstractTaskBoundaryTemplate.class);

    protected String id;
    protected boolean isClone;

    protected boolean hookedUpFaucet;
    protected boolean hookedUpSink;

    protected ISink sink;
    protected IFaucet faucet;

    /**
     * True for instances on the remote side of a boundary (XML input task
     * side) and false for instances on the local side (XML output task side).
     */
    protected boolean isRemoteTaskSide;
    /**
     * Address of the boundary to connect to; set from another boundary's handleMuxSwitch(), and
     * null and 0 until then.
     */
    protected byte remoteServerIP[];
    protected int remoteServerPort;

    /**
     * Used by createClone() through reflection; leaves every field at its default.
     */
    public AbstractTaskBoundaryTemplate() {

    }

    public AbstractTaskBoundaryTemplate(String itemId) {
        this.id = itemId;

        this.isClone = false;

        this.hookedUpFaucet = false;
        this.hookedUpSink = false;

        this.sink = null;
        this.faucet = null;

        this.isRemoteTaskSide = false;

        this.remoteServerIP = null;
        this.remoteServerPort = 0;
    }

    @Override
    public boolean isClone() {
        return isClone;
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
    public IFaucet getFaucet() {
        return faucet;
    }

    protected abstract void checkFaucetValidity(IFaucet faucet);

    @Override
    public void hookupFaucet(IFaucet faucet) {
        checkFaucetValidity(faucet);
        // Same-faucet check is by identity. A different faucet after the first throws below.
        if (hookedUpFaucet && this.faucet == faucet) {
            // The same faucet is hooked up again.
            // Be permissive and allow this call.
            return;
        }

        if (hookedUpFaucet) {
            throw new XformationException("Trying to hook up an already hooked up faucet.");
        }
        this.faucet = faucet;
        // The flag is set before calling back, so if the faucet hooks this item up again as its
        // sink, the call hits the early return above instead of recursing.
        hookedUpFaucet = true;

        this.faucet.hookupSink(this);
    }

    protected abstract void checkSinkValidity(ISink sink);

    @Override
    public void hookupSink(ISink sink) {
        checkSinkValidity(sink);
        // Same-sink check is by identity. A different sink after the first throws below.
        if (hookedUpSink && this.sink == sink) {
            // The same sink is hooked up again.
            // Be permissive and allow this call.
            return;
        }

        if (hookedUpSink) {
            throw new XformationException("Trying to hook up an already hooked up sink.");
        }
        this.sink = sink;
        // The flag is set before calling back, so a reciprocal hookupFaucet(this) from the sink
        // returns early.
        hookedUpSink = true;

        this.sink.hookupFaucet(this);
    }

    @Override
    public void registerSource(Object source) {
        // Pipeline ends are handled by the handleMuxSwitch() and endMux()
        // methods. No sinks are expected to call registerSource.
    }

    /**
     * The host IP of the other end of this boundary. Used by
     * handleMuxSwitch() on the local side to tell the boundary at the end of
     * the downstream pipeline where to connect.
     */
    protected abstract byte[] getOtherEndHostIP();

    protected abstract int getOtherEndPort();

    @Override
    public void handleMuxSwitch() {
        // Only the local side rewrites addresses. The walk follows simple templates down to the
        // next boundary; any other template type aborts with an exception.
        if (sink instanceof IPipelineItem) {
            if(!isRemoteTaskSide)
            {
                // Assumes a pipeline item sink here is also a template.
                IPipelineItemTemplate pipelineItemTemplate = (IPipelineItemTemplate)sink;

                // Locate last pipeline item and register the IP and port where
                // it expects to communicate, with
                while (!(pipelineItemTemplate instanceof AbstractTaskBoundaryTemplate)) {
                    if (pipelineItemTemplate instanceof ISimplePipelineItemTemplate) {
                        pipelineItemTemplate = (IPipelineItemTemplate) ((ISimplePipelineItemTemplate) pipelineItemTemplate)
                                .getSink();
                    } else {
                        throw new XformationException("Unexpected template type: "
                                + pipelineItemTemplate.getClass().getCanonicalName());
                    }
                }
                AbstractTaskBoundaryTemplate endOfPipelineBoundary = (AbstractTaskBoundaryTemplate) pipelineItemTemplate;

                endOfPipelineBoundary.remoteServerIP = getOtherEndHostIP();
                endOfPipelineBoundary.remoteServerPort = getOtherEndPort();
            }
            ((IPipelineItem) sink).handleMuxSwitch();
        }
    }

    @Override
    public void endMux() {
        if (sink instanceof IPipelineItem) {
            ((IPipelineItemTemplate) sink).endMux();
        } else {

            // A terminal sink is signalled with a null source, and only from the local side.
            if (!isRemoteTaskSide) {
                sink.registerSource(null);
            }

        }
    }

    @Override
    public void consume() {
        // This will be called from up the chain
        throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. "
                + "Call IPipelineItem.consume(ISink) instead.");
    }

    @Override
    public Future<?> consumeAsynchronously() {
        // This will be called from up the chain
        throw new XformationException("Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. "
                + "Call IPipelineItem.consume(ISink) instead.");
    }

    /**
     * If this pipeline item is 'exporting' (or will communicate) to another
     * pipeline item, obtains the host ip that the server listens on for
     * incoming connections.
     *
     * @return The byte representation of the host IP address.
     */
    protected abstract byte[] getServerHostIP();

    /**
     * If this pipeline item is 'exporting' (or will communicate) to another
     * pipeline item, obtains the port that the server listens on for incoming
     * connections.
     *
     * @return The server port.
     */
    protected abstract int getServerPort();

    /**
     * Drives the pipeline at the local side. Called by
     * {@link #consume(ISink)} on a processor thread, not synchronously.
     */
    protected abstract void localStartBoundaryImpl(Object inputSource);

    /**
     * Handles the boundary at the remote cluster task side when the sink is a
     * mux sink. Called synchronously by {@link #consume(ISink)}.
     */
    protected abstract void remoteEndBoundaryImpl(Object inputSource);

    protected Object initialInputSource() {
        return null;
    }

    // Do not override next method. Clients should instead override
    // localStartBoundaryImpl() and remoteEndBoundaryImpl().
    @Override
    public Object consume(final ISink callingSink) {
        // Upstream is consumed before the planning check, so upstream planning still runs when
        // this returns null.
        Object inputSource = initialInputSource();
        if (faucet instanceof IPipelineItem) {
            inputSource = ((IPipelineItem) faucet).consume(this);
        }
        if (this instanceof ISinkTemplate && !isClone()) {
            // The consume is called on the template during planning. At
            // this point, the consuming is simply happening on the plan
            // and not on the actual pipeline instance. Planning
            // components use the return value for further planning.
            // Return null.
            return null;
        }

        if (!hookedUpSink) {
            throw new XformationException("Pipeline item has not been set up correctly: sink has not been set");
        }

        // Four cases. Non-mux remote: report the next boundary's listening address back and
        // return. Non-mux local: drive on a proc thread. Mux remote: remoteEndBoundaryImpl()
        // synchronously. Mux local: report the local host with port 0.
        if (!(sink instanceof IMuxSink)) {

            if (isRemoteTaskSide) {
                // Locate last pipeline item and register the IP and port where
                // it expects to communicate, with
                IPipelineItemTemplate pipelineItemTemplate = (IPipelineItemTemplate) sink;
                while (!(pipelineItemTemplate instanceof AbstractTaskBoundaryTemplate)) {
                    if (pipelineItemTemplate instanceof ISimplePipelineItemTemplate) {
                        pipelineItemTemplate = (IPipelineItemTemplate) ((ISimplePipelineItemTemplate) pipelineItemTemplate)
                                .getSink();
                    } else {
                        throw new XformationException("Unexpected template type: "
                                + pipelineItemTemplate.getClass().getCanonicalName());
                    }
                }
                AbstractTaskBoundaryTemplate endOfPipelineBoundary = (AbstractTaskBoundaryTemplate) pipelineItemTemplate;

                // Communicate its details, IP and port, to connect
                // to this pipeline
                endOfPipelineBoundary.getSource(endOfPipelineBoundary.getSupportedFaucetContentType());

                // Read only after getSource() on the end boundary above, which comes first in this
                // sequence.
                byte[] localhostIP = endOfPipelineBoundary.getServerHostIP();
                int localhostPort = endOfPipelineBoundary.getServerPort();
                // getByAddress() fails only for an address of illegal length (not 4 or 16 bytes).
                // The error is only logged and the address is still sent.
                if (logger.isTraceEnabled()) {
                    try {
                        logger.trace("Retrieved from the end of the pipeline boundary template IP: "
                                + InetAddress.getByAddress(localhostIP).toString() + ":" + localhostPort);
                    } catch (UnknownHostException e) {
                        logger.error("Unable to find host to connect to in the cluster pipeline.", e);
                    }
                }

                // Communicate the details of where the new pipeline will
                // listen to the original pipeline.
                IPipedInput pis = (IPipedInput) getSource(getSupportedFaucetContentType());
                try {
                    pis.communicateOtherEndDetails(localhostIP, localhostPort);
                } catch (IOException e) {
                    throw new XformationException("Unable to communicate other end details to the original pipeline.", e);
                }
                return inputSource;
            }

            // Local copy so the anonymous Runnable can capture it. consume() returns without
            // waiting for the run.
            final Object inputSourceToUse = inputSource;
            ExecutorsHelper.getInstance().executeInProc(new Runnable() {

                @Override
                public void run() {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Driving pipeline up to the starting boundary");
                    }
                    localStartBoundaryImpl(inputSourceToUse);
                    logger.debug("Executable for the XML task boundary (start of pipeline) will now exit.");
                }
            });

        } else {
            if (isRemoteTaskSide) {
                remoteEndBoundaryImpl(inputSource);
                return inputSource;
            }

            // Mux sink on the local side: communicate the local host address.
            IPipedInput pis = (IPipedInput) getSource(getSupportedFaucetContentType());

            try {
                pis.communicateOtherEndDetails(InetAddress.getLocalHost().getAddress(), 0);
            } catch (IOException e) {
                throw new XformationException("Unable to communicate other end details to the original pipeline.", e);
            }
        }
        return inputSource;
    }

    @Override
    public void readFrom(DataInputStream dis) throws IOException, IllegalAccessException, InstantiationException {
        // Needs to load a class that must be in current global classpath
        // Use reflection to instantiate the sink and then call readFrom on
        // the instance.
        this.id = dis.readUTF();
        this.isClone = dis.readBoolean();

        String sinkClassname = dis.readUTF();
        Class<?> sinkClass;
        try {
            // Loaded without running static initialisers, through this class's loader. The sink
            // class needs a public no-arg constructor.
            sinkClass = Class.forName(sinkClassname, false, AbstractTaskBoundaryTemplate.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new InstantiationException("Unable to load class: " + sinkClassname);
        }
        if (!ISink.class.isAssignableFrom(sinkClass)) {
            throw new InstantiationException("Class is not a sink: " + sinkClassname);
        }

        sink = (ISink) sinkClass.newInstance();
        sink.readFrom(dis);
        // Set before hookupFaucet() so a reciprocal hookupSink(this) from the sink returns early.
        hookedUpSink = true;
        sink.hookupFaucet(this);

        faucet = null;
        hookedUpFaucet = false;

        // A deserialized clone was shipped to a cluster node, so it is the remote side; its faucet
        // is left to be hooked up there. A template read from a process stream stays local.
        isRemoteTaskSide = isClone;

        remoteServerIP = null;
        remoteServerPort = 0;
    }

    @Override
    public void writeTo(DataOutputStream dos) throws IOException {
        dos.writeUTF(id);
        dos.writeBoolean(this.isClone);
        dos.writeUTF(sink.getClass().getName());
        sink.writeTo(dos);
    }

    /**
     * Returns the list of terminal sinks downstream of this pipeline item.
     *
     * @return The terminal sinks of the sink's pipeline, or the sink itself.
     */
    @Override
    public List<ISink> getTerminalSinks() {
        // A sink that is both a faucet and a split item takes the faucet branch. Any other sink is
        // its own single terminal.
        if(sink instanceof IFaucet){
            return ((IFaucet) sink).getTerminalSinks();
        } else if(sink instanceof ISplitPipelineItem){
            return ((ISplitPipelineItem) sink).getTerminalSinks();
        }
        return Collections.singletonList(sink);
    }
}
