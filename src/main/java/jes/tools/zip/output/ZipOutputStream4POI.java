package jes.tools.zip.output;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * A zip stream that POI can write workbooks into: close(), which POI may call after writing,
 * only ends the current entry; closeStream() finishes the zip and closes the stream under it.
 * It is deliberately no ZipArchiveOutputStream, so POI writes each xlsx whole into one entry.
 */
public class ZipOutputStream4POI extends OutputStream {

	private final ZipArchiveOutputStream zip;
	private boolean entryOpen;

	public ZipOutputStream4POI(OutputStream out) {
		zip = new ZipArchiveOutputStream(out);
	}

	/** Encoding of the entry names, e.g. GBK for Windows' unzip. */
	public void setEncoding(String encoding) {
		zip.setEncoding(encoding);
	}

	public void putNextEntry(ZipEntry entry) throws IOException {
		closeEntry();
		zip.putArchiveEntry(entry);
		entryOpen = true;
	}

	public void closeEntry() throws IOException {
		if (entryOpen) {
			entryOpen = false;
			zip.closeArchiveEntry();
		}
	}

	@Override
	public void write(int b) throws IOException {
		zip.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		zip.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		zip.flush();
	}

	@Override
	public void close() throws IOException {
		closeEntry();
	}

	public void closeStream() throws IOException {
		closeEntry();
		zip.close();
	}
}
