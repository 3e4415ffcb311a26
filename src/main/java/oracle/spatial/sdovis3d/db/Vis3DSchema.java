package oracle.spatial.sdovis3d.db;

import oracle.jdbc.OracleConnection;

public class Vis3DSchema {
	public static Vis3DSchema SCHEMA = null;

	public final DbViewpoint m_viewpoint;
	private final OracleConnection m_conn;
	private final DbSceneManager m_sceneManager;

	/**
	 * Returns the schema singleton, or null if it has not been set.
	 */
	public static Vis3DSchema getSchema() {
		return SCHEMA;
	}

	public OracleConnection getConnection() {
		return m_conn;
	}

	public DbSceneManager getSceneManager() {
		return m_sceneManager;
	}

	/**
	 * Creates the schema singleton without a viewpoint.
	 * Once set, the schema cannot be changed to another connection.
	 */
	public static void setSchema (OracleConnection myConn) {
		if (SCHEMA == null) {
			SCHEMA = new Vis3DSchema(myConn);
		} else if (SCHEMA.m_conn != myConn) {
			throw new RuntimeException("Cannot change schema, once it has been set.");
		}
	}

	/**
	 * Creates the schema singleton for the named viewpoint and sets up
	 * the shared DB textures.
	 * Once set, the schema cannot be changed to another connection.
	 */
	public static void setSchema (OracleConnection myConn, String viewpointName) {
		if (SCHEMA == null) {
			System.out.println("Creating schema...");
			long start = System.currentTimeMillis();

			SCHEMA = new Vis3DSchema(myConn, viewpointName);

			long finish = System.currentTimeMillis();
			System.out.println("Creating schema finished: " + (finish - start) + " ms.\n\n\n\n\n\n\n\n\n\n");
		} else if (SCHEMA.m_conn != myConn) {
			throw new RuntimeException("Cannot change schema, once it has been set.");
		}
		SharedDbTextures.setup();
	}

	protected Vis3DSchema (OracleConnection myConn) {
		m_conn = myConn;
		SCHEMA = this;
		prepareStatements();

		m_sceneManager = new DbSceneManager();
		System.out.println("Viewpoint set to NULL.");
		m_viewpoint = null;
	}

	protected Vis3DSchema (OracleConnection myConn, String viewpointName) {
		m_conn = myConn;
		SCHEMA = this;
		prepareStatements();

		m_sceneManager = new DbSceneManager();

		m_viewpoint = DbViewpoint.getViewpoint(viewpointName);
		System.out.println("Viewpoint: " + m_viewpoint);
	}

	/**
	 * Prepares the statements of the SRID, theme and logical
	 * foreign key classes.
	 */
	private void prepareStatements() {
		DbSrid.prepareStatements();
		DbTheme.prepareStatements();
		ForeignKey.prepareStatements();
	}
}
