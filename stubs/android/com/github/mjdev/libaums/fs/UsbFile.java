// Stand-in for libaums' com.github.mjdev.libaums.fs.UsbFile, written for this app's calls; not the library's code.
// A file or folder of the folder-backed drive (see UsbMassStorageDevice); every call acts on the folder at once.
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class UsbFile {
    private File file;
    private final UsbFile parent;

    UsbFile(File file, UsbFile parent) {
        this.file = file;
        this.parent = parent;
    }

    /** 根目录为 "" */
    public String getName() {
        return parent == null ? "" : file.getName();
    }

    /** 在同一目录下改名 */
    public void setName(String newName) throws IOException {
        File target = new File(file.getParentFile(), newName);
        if (target.exists() || !file.renameTo(target)) throw new IOException("cannot rename to " + newName);
        file = target;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** 根目录为 null */
    public UsbFile getParent() {
        return parent;
    }

    public long lastModified() {
        return file.lastModified();
    }

    /** 文件字节数，目录为 0 */
    public long getLength() {
        // In this stub a directory gives 0. In libaums a FAT directory entry throws
        // UnsupportedOperationException for getLength, so callers that rely on the 0 work only
        // here.
        return file.isDirectory() ? 0 : file.length();
    }

    public void setLength(long newLength) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(newLength);
        }
    }

    /** 目录的子项（不含 . 和 ..）；对文件调用时抛 UnsupportedOperationException */
    public UsbFile[] listFiles() {
        if (!file.isDirectory()) throw new UnsupportedOperationException("not a directory");
        File[] children = file.listFiles();
        if (children == null) children = new File[0];
        UsbFile[] result = new UsbFile[children.length];
        for (int i = 0; i < children.length; i++) {
            result[i] = new UsbFile(children[i], this);
        }
        return result;
    }

    /** 按相对路径（"a/b.txt"）查找，找不到为 null */
    public UsbFile search(String path) {
        UsbFile current = this;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File child = new File(current.file, name);
            if (!current.file.isDirectory() || !child.exists()) return null;
            current = new UsbFile(child, current);
        }
        return current;
    }

    /** 新建子目录；同名项已存在时抛 IOException */
    public UsbFile createDirectory(String name) throws IOException {
        File child = new File(file, name);
        if (child.exists() || !child.mkdir()) throw new IOException("cannot create directory " + name);
        return new UsbFile(child, this);
    }

    /** 新建空文件；同名项已存在时抛 IOException */
    public UsbFile createFile(String name) throws IOException {
        File child = new File(file, name);
        if (!child.createNewFile()) throw new IOException("cannot create file " + name);
        return new UsbFile(child, this);
    }

    /** 删除，目录连同其中内容一起删除；根目录不能删除 */
    public void delete() throws IOException {
        if (parent == null) throw new IllegalStateException("root directory cannot be deleted");
        deleteTree(file);
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        if (!f.delete()) throw new IOException("cannot delete " + f.getName());
    }

    /** 从 offset 处读，填满 dest 的剩余空间（到文件尾为止） */
    public void read(long offset, ByteBuffer dest) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            FileChannel ch = raf.getChannel();
            while (dest.hasRemaining()) {
                int n = ch.read(dest, offset);
                if (n < 0) break;
                offset += n;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 把 source 的剩余内容写到 offset 处，需要时文件变长 */
    public void write(long offset, ByteBuffer source) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            FileChannel ch = raf.getChannel();
            while (source.hasRemaining()) {
                offset += ch.write(source, offset);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 每次读写都直接落到文件夹中，这里无事可做 */
    public void flush() throws IOException {
    }

    /** 不保持打开的文件，这里无事可做 */
    public void close() throws IOException {
    }
}
