package app.landscape;

import app.database.DatabaseKt;
import kotlin.z.d.f0;
import kotlin.z.d.q;

public interface Database extends c.d.a.e_2 {

	LocationQueries getLocationQueries();

	JsonMapQueries getJsonMapQueries();

	LandscapeShowcaseQueries getLandscapeShowcaseQueries();

	LandscapeGroupQueries getLandscapeGroupQueries();

	LandscapeQueries getLandscapeQueries();

	AppdataFilesQueries getAppdataFilesQueries();

	/**
	 * Exposes the single Companion instance, so callers can reach schema() and newInstance()
	 * through the interface.
	 */
	Database.Companion companion = Companion.INSTANCE;

	final class Companion {
		static final Companion INSTANCE = new Companion();

		private Companion() {}

		/**
		 * Returns the schema from the generated implementation, looked up by the Kotlin class of
		 * Database.
		 */
		public final c.d.a.l.b_2.b_3 schema() {
			return DatabaseKt.schema(f0.b(Database.class));
		}

		/**
		 * The driver is checked non-null before any implementation is built.
		 */
		public final app.landscape.Database newInstance(c.d.a.l.b_2 driver) {
			q.f(driver, "driver");
			return DatabaseKt.newInstance(f0.b(Database.class), driver);
		}
	}
}
