package ch.dunes.model.fileattachment;

/**
 * Stand-in for the host's class of this name: a file a workflow attaches, with its name, MIME type
 * and bytes.
 */
public class MimeAttachment {

	private final String name;
	private final String mimeType;
	private final byte[] content;

	public MimeAttachment(String name, String mimeType, byte[] content) {
		this.name = name;
		this.mimeType = mimeType;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getContent() {
		return content;
	}
}
