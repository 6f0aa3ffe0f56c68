package jes.tools.zip.output;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * An entry of a {@link ZipOutputStream4POI}.
 */
public class ZipEntry extends ZipArchiveEntry {

	public ZipEntry(String name) {
		super(name);
	}
}
