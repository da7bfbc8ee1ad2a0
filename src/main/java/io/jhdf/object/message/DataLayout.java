package io.jhdf.object.message;

/**
 * The data layout describes how the data is stored in the file.
 *
 */
public enum DataLayout {
	/**
	 * Order matters where a layout is looked up by ordinal, so append new constants rather than
	 * insert them.
	 */
	COMPACT, CONTIGUOUS, CHUNKED
}
