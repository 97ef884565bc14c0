package com.selmevia.dist.proc.util;

import com.selmevia.dist.proc.model.XformationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.apache.log4j.Logger;

/**
 * Hands out the named data sources that ResultSetFaucet and the JDBC sinks look up. They are read
 * once from a properties file: the file named by the system property {@value #SETTINGS_PROPERTY},
 * else {@value #DEFAULT_SETTINGS} on the class path. Each key is name.property, and the properties
 * of one name build one pooled data source through commons-dbcp2 (driverClassName, url, username,
 * password, ...).
 */
public class DataSourceManager {

	private static final Logger logger = Logger.getLogger(DataSourceManager.class);

	/** The system property that names the settings file. */
	public static final String SETTINGS_PROPERTY = "selmevia.datasources";

	/** The class path resource read when the system property is not set. */
	public static final String DEFAULT_SETTINGS = "datasources.properties";

	private static final DataSourceManager singleton = new DataSourceManager();

	/**
	 * Runs init() only on the first call. It is synchronized so that two concurrent first calls
	 * cannot both run it.
	 */
	public static synchronized DataSourceManager getInstance() {
		if (!initialized) {
			singleton.init();
			initialized = true;
		}
		return singleton;
	}

	private static boolean initialized = false;

	private final Map<String, DataSource> dataSources = new HashMap<String, DataSource>();

	private DataSourceManager() {

	}

	private void init() {
		Properties settings = new Properties();
		String path = System.getProperty(SETTINGS_PROPERTY);
		try {
			InputStream in = (path != null) ? new FileInputStream(path)
					: DataSourceManager.class.getClassLoader().getResourceAsStream(DEFAULT_SETTINGS);
			if (in == null)
				throw new XformationException("Unable to find " + DEFAULT_SETTINGS + " on the class path");
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new XformationException("Unable to read data source settings from "
					+ ((path != null) ? path : DEFAULT_SETTINGS), e);
		}

		// Group the keys by the name before the first dot.
		Map<String, Properties> byName = new HashMap<String, Properties>();
		for (String key : settings.stringPropertyNames()) {
			int dot = key.indexOf('.');
			if (dot < 1)
				continue;
			String name = key.substring(0, dot);
			if (!byName.containsKey(name))
				byName.put(name, new Properties());
			byName.get(name).setProperty(key.substring(dot + 1), settings.getProperty(key));
		}

		for (Map.Entry<String, Properties> entry : byName.entrySet()) {
			try {
				dataSources.put(entry.getKey(), BasicDataSourceFactory.createDataSource(entry.getValue()));
			} catch (Exception e) {
				throw new XformationException("Unable to create data source: " + entry.getKey(), e);
			}
			if (logger.isDebugEnabled())
				logger.debug("Created data source: " + entry.getKey());
		}
	}

	public DataSource getDataSource(String name) {
		DataSource ds = dataSources.get(name);
		if (ds == null)
			throw new XformationException("Unknown data source: " + name);
		return ds;
	}

}
