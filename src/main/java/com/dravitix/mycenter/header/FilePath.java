/*
 * Holds a file path and a checked flag, and splits the file name and the extension out of the
 * path.
 */
package com.dravitix.mycenter.header;

public class FilePath{
	private  String path;
	public boolean checked;
	public FilePath(String path) {
		this.path=path;
	}
	public String getPath() {
		return path;
	}
	public String getFileName() {
		int pos = path.lastIndexOf("/");
		return path.substring(pos + 1);
	}
	/**
	 * Return the file extension.
	 */
	public String getExtension() {
		int pos = path.lastIndexOf(".");
		// A path with no dot, or with its only dot at index 0, gives ""; otherwise the dot is
		// kept, so "a/b.jpg" gives ".jpg".
		if(pos > 0)
			return path.substring(pos);
		return "";
	}
}
