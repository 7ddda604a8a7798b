package bratatix.wp.model.messages.pscommands;

import java.nio.charset.StandardCharsets;

/**
 * One fragment of a file sent to the base station. Arguments: offset(4), total size(4),
 * permissions(4, -1 keep), path, user and group each as length(2) + UTF-8, bytes length(4) + bytes.
 */
public class PSCommandPutFileEx extends PSCommand {

	public static final short CODE = 0x16;

	private final String path;
	private final String user;
	private final String group;
	private final int permissions;
	private final int offset;
	private final int totalSize;
	private final byte[] bytes;

	public PSCommandPutFileEx(PSCommandDelegate delegate, String path, String user, String group, int permissions,
			int offset, int totalSize, byte[] bytes) {
		super(delegate, CODE, "Put file");
		this.path = path;
		this.user = user;
		this.group = group;
		this.permissions = permissions;
		this.offset = offset;
		this.totalSize = totalSize;
		this.bytes = bytes;
	}

	@Override
	protected byte[] getArguments() {
		byte[] p = path.getBytes(StandardCharsets.UTF_8);
		byte[] u = user.getBytes(StandardCharsets.UTF_8);
		byte[] g = group.getBytes(StandardCharsets.UTF_8);
		return arguments(22 + p.length + u.length + g.length + bytes.length).putInt(offset).putInt(totalSize)
				.putInt(permissions).putShort((short) p.length).put(p).putShort((short) u.length).put(u)
				.putShort((short) g.length).put(g).putInt(bytes.length).put(bytes).array();
	}

	@Override
	public String getContentString() {
		return path + " " + offset + "-" + (offset + bytes.length) + "/" + totalSize;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * This fragment's file bytes (getBytes() is the whole message, from PSMessage).
	 */
	public byte[] getFileBytes() {
		return bytes;
	}

	public int getTotalSize() {
		return totalSize;
	}
}
