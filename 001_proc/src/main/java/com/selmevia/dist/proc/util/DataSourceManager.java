package com.selmevia.dist.proc.util;

import javax.sql.DataSource;

public class DataSourceManager {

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

	private DataSourceManager() {

	}

	private void init() {

	}

	public DataSource getDataSource(String name) {
		return null;
	}

}
