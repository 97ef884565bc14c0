package com.selmevia.dist.proc.faucet;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.ISplitPipelineItem;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.DataSourceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Faucet producing a ResultSet from a query that runs on the first getSource call. The DataSource
 * is given either directly or by name through DataSourceManager. Only the named form can be
 * written by writeTo, since the name is what gets serialized.
 */
public class ResultSetFaucet implements IFaucet {

    // Logger
    private static final Logger logger = Logger.getLogger(ResultSetFaucet.class);

    protected String id;
    protected boolean hookedUp;
    protected ISink sink;
    protected DataSource ds;
    protected String dataSourceName;
    protected String query;
    protected ResultSet resultSet;
    protected Statement statement;
    protected Connection connection;

    public ResultSetFaucet() {
    }

    /**
     * The data source is resolved by name when getSource first runs, not here.
     */
    public ResultSetFaucet(String id, String dataSourceName, String query) {
        this.id = id;
        this.hookedUp = false;
        this.sink = null;
        this.ds = null;
        this.dataSourceName = dataSourceName;
        this.query = query;
        this.resultSet = null;
        this.statement = null;
        this.connection = null;
    }

    /**
     * An instance built this way cannot be written by writeTo, because dataSourceName stays null.
     */
    public ResultSetFaucet(String id, DataSource ds, String query) {
        this.id = id;
        this.hookedUp = false;
        this.sink = null;
        this.ds = ds;
        this.dataSourceName = null;
        this.query = query;
        this.resultSet = null;
        this.statement = null;
        this.connection = null;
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
        case ResultSet:
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        // Closes in reverse order of creation: result set, then statement, then connection. Each
        // one is null-checked because getSource may have failed part way or never run. A failed
        // close does not stop the later ones; the first failure is thrown once all were tried.
        XformationException failure = null;
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            failure = new XformationException("Unable to close result set", e);
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            if (failure == null) {
                failure = new XformationException("Unable to close statement", e);
            }
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            if (failure == null) {
                failure = new XformationException("Unable to close connection", e);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void hookupSink(ISink sink) {
        // Verify if the passed sink supports the ResultSet content type
        if (!sink.supportsInput(ContentType.ResultSet)) {
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' must support the ResultSet content type.");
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
        case ByteStream:
        case CharStream:
            return null;
        }
        // If a result set has been created then return it
        if (resultSet != null) {
            // The result is cached: the query runs once, and later calls return the same cursor.
            return resultSet;
        }
        try {
            // If a data source name has been provided then look up the data source
            if (dataSourceName != null) {
                // The lookup repeats on each call until a result set exists. A name takes
                // precedence over any ds given to the constructor.
                ds = DataSourceManager.getInstance().getDataSource(dataSourceName);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Executing query: " + query);
            }
            // The connection and statement are stored in fields as soon as they are created, so
            // dispose can close them even if executeQuery fails.
            connection = ds.getConnection();
            // With autocommit on, the read is not left in an open transaction, so closing the
            // connection needs no commit.
            connection.setAutoCommit(true);
            // Forward-only and read-only: the sink reads each row once, in order.
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Integer.MIN_VALUE is not a row count. Together with the forward-only, read-only
            // statement, some JDBC drivers take it as a request to stream rows instead of loading
            // the whole result into memory.
            statement.setFetchSize(Integer.MIN_VALUE);
            // Execute query and create result set
            resultSet = statement.executeQuery(query);
        } catch (SQLException e) {
            throw new XformationException("Unable to query database", e);
        }
        return resultSet;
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
            sinkClass = Class.forName(sinkClassName, false, ResultSetFaucet.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new InstantiationException("Unable to load class: " + sinkClassName);
        }
        if (!ISink.class.isAssignableFrom(sinkClass)) {
            throw new InstantiationException("Class is not an ISink: " + sinkClassName);
        }
        // Instantiate a sink
        sink = sinkClass.asSubclass(ISink.class).newInstance();
        // The sink reads its own data from the same stream. The order must match writeTo: id, sink
        // class, sink data, data source name, query.
        sink.readFrom(in);
        // Hook up the faucet to the sink
        hookedUp = true;
        sink.hookupFaucet(this);
        // Reset the result set information
        ds = null;
        // ds is cleared, and getSource will look it up by this name.
        dataSourceName = in.readUTF();
        query = in.readUTF();
        // A deserialized copy starts with no query run and nothing open.
        resultSet = null;
        statement = null;
        connection = null;
    }

    /**
     * Write a faucet to a data output stream.
     * 
     * Write a faucet to a data output stream.
     * 
     * @param out
     *            output stream towards the location of the faucet
     */
    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // If the the data source name has not been set then throw exception
        if (dataSourceName == null) {
            throw new XformationException("Only ResultSetFaucet instances that have the data source name specified "
                    + "can be streamed.");
        }
        // Write the id
        out.writeUTF(id);
        // Write the sink class name
        out.writeUTF(sink.getClass().getName());
        // Serialize the sink
        sink.writeTo(out);
        // Write the data source name
        out.writeUTF(dataSourceName);
        // Write the query
        out.writeUTF(query);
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
