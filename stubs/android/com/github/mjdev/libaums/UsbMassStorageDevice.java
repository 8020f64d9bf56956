// Stand-in for libaums' com.github.mjdev.libaums.UsbMassStorageDevice, written for this app's calls; not the library's code.
// A USB drive is a device: here the "drive" is a folder attached with attachFolder(File)
// (or the system property "libaums.folder"); its one partition's file system acts on that folder.
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UsbMassStorageDevice {
    private static File attachedFolder;

    private final File folder;
    private final UsbDevice usbDevice;
    private final List<Partition> partitions = new ArrayList<>();

    private UsbMassStorageDevice(File folder, UsbDevice usbDevice) {
        this.folder = folder;
        this.usbDevice = usbDevice;
    }

    /** 插入一个以 folder 为根目录的 U 盘；null 为拔出 */
    public static void attachFolder(File folder) {
        attachedFolder = folder;
    }

    /**
     * 已插入的 U 盘（至多一个）。其 UsbDevice 取 UsbManager 设备列表中的第一个（没有时为 null），
     * 测试可用 ShadowUsbManager.addOrUpdateUsbDevice 提供。
     */
    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        File folder = attachedFolder;
        if (folder == null && System.getProperty("libaums.folder") != null) {
            folder = new File(System.getProperty("libaums.folder"));
        }
        if (folder == null) return new UsbMassStorageDevice[0];
        UsbDevice device = null;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null && usbManager.getDeviceList() != null) {
            Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
            if (it.hasNext()) device = it.next();
        }
        return new UsbMassStorageDevice[]{new UsbMassStorageDevice(folder, device)};
    }

    /** 读出分区；之后 getPartitions() 有一个分区 */
    public void init() throws IOException {
        if (!folder.isDirectory()) throw new IOException("USB folder not found: " + folder);
        partitions.clear();
        partitions.add(new Partition(new FileSystem(folder)));
    }

    /** init() 之前为空 */
    public List<Partition> getPartitions() {
        return partitions;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void close() {
        partitions.clear();
    }
}
