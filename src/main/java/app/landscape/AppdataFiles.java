/*
 * Immutable row value that pairs a file path with an expiration string. Both are required to be
 * non-null. Equality, hashing and the text form cover exactly these two fields, and
 * AppdataFilesQueries.selectAll yields rows of this type.
 */
package app.landscape;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * @see AppdataFilesQueries
 */
public final class AppdataFiles {
	private final String filePath;
	private final String expirationGmt;

	/**
	 * Throws if either argument is null, naming the column (file_path or expiration_gmt) in the
	 * message.
	 */
	public AppdataFiles(String filePath, String expirationGmt) {
		Intrinsics.checkNotNullParameter(filePath, "file_path");
		Intrinsics.checkNotNullParameter(expirationGmt, "expiration_gmt");
		this.filePath = filePath;
		this.expirationGmt = expirationGmt;
	}

	public final String getExpirationGmt() {
		return this.expirationGmt;
	}

	public final String getFilePath() {
		return this.filePath;
	}

	public String toString() {
		return StringsKt.trimMargin("\n  |Appdata_files [\n  |  file_path: " + this.filePath + "\n  |  expiration_gmt: " + this.expirationGmt + "\n  |]\n  ", "|");
	}

	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof AppdataFiles) {
				AppdataFiles other = (AppdataFiles) obj;
				if (Intrinsics.areEqual(this.filePath, other.filePath) && Intrinsics.areEqual(this.expirationGmt, other.expirationGmt)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Equals 31 * filePath.hashCode() + expirationGmt.hashCode(); for "a" and "b" that is 97 * 31
	 * + 98 = 3105.
	 */
	public int hashCode() {
		String value = this.filePath;
		int secondHash = 0;
		int result = (value != null ? value.hashCode() : 0) * 31;
		value = this.expirationGmt;
		if (value != null) {
			secondHash = value.hashCode();
		}

		return result + secondHash;
	}
}
