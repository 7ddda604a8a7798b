package bratatix.wp.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandPutFileEx;

/**
 * Sends a file to a path on the base station as PSCommandPutFileEx fragments of FRAGMENT_SIZE
 * bytes, in order; the caller sends the next one after each acknowledgement.
 */
public class FileTransferManager {

	public static final int FRAGMENT_SIZE = 1024;

	private final byte[] content;
	private final String remotePath;
	private final String user;
	private final String group;
	private final int permissions;
	private int offset = 0;
	private boolean started = false;

	/**
	 * @param permissions the remote file's mode, -1 to keep it
	 */
	public FileTransferManager(File file, String remotePath, String user, String group, int permissions)
			throws IOException {
		this.content = Files.readAllBytes(file.toPath());
		this.remotePath = remotePath;
		this.user = user;
		this.group = group;
		this.permissions = permissions;
	}

	/**
	 * The next fragment (an empty file is one empty fragment), or null once all are sent.
	 */
	public synchronized PSCommandPutFileEx getNextCommandFileFragment(PSCommandDelegate delegate) {
		if (started && offset >= content.length) {
			return null;
		}
		int end = Math.min(offset + FRAGMENT_SIZE, content.length);
		PSCommandPutFileEx cmd = new PSCommandPutFileEx(delegate, remotePath, user, group, permissions, offset,
				content.length, Arrays.copyOfRange(content, offset, end));
		offset = end;
		started = true;
		return cmd;
	}
}
