package jes.pub.entity;

/**
 * A file kept for a subsystem (jes_file_expand), e.g. an export template, found by ssId and fileType.
 */
public class FileExpand {

	private String ssId;
	private String fileType;
	private String fileName;
	private byte[] fileBlob;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getFileBlob() {
		return fileBlob;
	}

	public void setFileBlob(byte[] fileBlob) {
		this.fileBlob = fileBlob;
	}
}
