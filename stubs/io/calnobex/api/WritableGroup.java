package io.calnobex.api;

/**
 * Stand-in for the HDF5 library that HDF5Exporter was written against, which no registry
 * serves: a group of an HDF5 file open for writing, handing on to jhdf.
 */
public class WritableGroup {

	private final io.jhdf.api.WritableGroup group;

	public WritableGroup(io.jhdf.api.WritableGroup group) {
		this.group = group;
	}

	/** Adds a dataset holding the array (int[], double[], byte[], ...). */
	public void putDataset(String name, Object data) {
		group.putDataset(name, data);
	}
}
