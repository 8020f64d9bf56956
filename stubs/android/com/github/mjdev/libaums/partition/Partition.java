// Stand-in for libaums' com.github.mjdev.libaums.partition.Partition, written for this app's calls; not the library's code.
package com.github.mjdev.libaums.partition;

import com.github.mjdev.libaums.fs.FileSystem;

public class Partition {
    private final FileSystem fileSystem;

    public Partition(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }
}
