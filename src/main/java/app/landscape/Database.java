/*
 * Single entry point to six query groups. It is itself a Transacter, so work across several groups
 * can share one transaction, and its Companion builds the schema and instances.
 */
package app.landscape;

import app.database.DatabaseKt;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;

public interface Database extends com.squareup.sqldelight.Transacter {

	LocationQueries getLocationQueries();

	JsonMapQueries getJsonMapQueries();

	LandscapeShowcaseQueries getLandscapeShowcaseQueries();

	LandscapeGroupQueries getLandscapeGroupQueries();

	LandscapeQueries getLandscapeQueries();

	AppdataFilesQueries getAppdataFilesQueries();

	Database.Companion companion = Companion.INSTANCE;

	/**
	 * Singleton reached through the companion field; the private constructor leaves INSTANCE as
	 * the only object.
	 */
	final class Companion {
		static final Companion INSTANCE = new Companion();

		private Companion() {}

		public final com.squareup.sqldelight.db.SqlDriver.Schema schema() {
			return DatabaseKt.schema(Reflection.getOrCreateKotlinClass(Database.class));
		}

		/**
		 * Rejects a null driver before delegating, so the returned Database runs its queries on
		 * that driver.
		 */
		public final app.landscape.Database newInstance(com.squareup.sqldelight.db.SqlDriver driver) {
			Intrinsics.checkNotNullParameter(driver, "driver");
			return DatabaseKt.newInstance(Reflection.getOrCreateKotlinClass(Database.class), driver);
		}
	}
}
