package io.calnobex;

import java.nio.file.Path;

/**
 * Stand-in for the HDF5 library that HDF5Exporter was written against, which no registry
 * serves: only the member that the exporter calls, handing on to the served jhdf writer.
 */
public final class HdfFile {

	private HdfFile() {
	}

	/** Creates (or overwrites) the HDF5 file at the path and returns it for writing. */
	public static WritableHdfFile write(Path path) {
		return new WritableHdfFile(io.jhdf.HdfFile.write(path));
	}
}
