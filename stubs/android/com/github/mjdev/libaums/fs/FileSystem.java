// Stand-in for libaums' com.github.mjdev.libaums.fs.FileSystem, written for this app's calls; not the library's code.
// The file system of the folder-backed drive (see UsbMassStorageDevice).
package com.github.mjdev.libaums.fs;

import java.io.File;

public class FileSystem {
    private final File folder;
    private final UsbFile root;

    public FileSystem(File folder) {
        this.folder = folder;
        this.root = new UsbFile(folder, null);
    }

    public UsbFile getRootDirectory() {
        return root;
    }

    /** 总空间（字节） */
    public long getCapacity() {
        return folder.getTotalSpace();
    }

    /** 剩余空间（字节） */
    public long getFreeSpace() {
        return folder.getUsableSpace();
    }

    /** 已用空间（字节） */
    public long getOccupiedSpace() {
        return getCapacity() - getFreeSpace();
    }

    /** 存储单元（簇）大小 */
    public int getChunkSize() {
        return 4096;
    }
}
