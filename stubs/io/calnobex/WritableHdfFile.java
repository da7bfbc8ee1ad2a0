package io.calnobex;

import io.calnobex.api.WritableGroup;

/**
 * Stand-in for the HDF5 library that HDF5Exporter was written against, which no registry
 * serves: an HDF5 file open for writing, handing on to jhdf. The file is written on close().
 */
public class WritableHdfFile implements AutoCloseable {

	private final io.jhdf.WritableHdfFile file;

	WritableHdfFile(io.jhdf.WritableHdfFile file) {
		this.file = file;
	}

	public WritableGroup putGroup(String name) {
		return new WritableGroup(file.putGroup(name));
	}

	@Override
	public void close() {
		file.close();
	}
}
