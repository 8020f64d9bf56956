/*
 * A plain data holder for one image folder: the path of the image used as its cover, a display
 * name, an image count, and whether it is the selected folder.
 */
package com.dravitix.mycenter.header;

public class FolderItem {
	private String path;
	private String name;
	private int count;
	private boolean selected;
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
