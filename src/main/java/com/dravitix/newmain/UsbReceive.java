/*
 * Tracks one USB mass-storage stick through libaums and exposes it under the virtual path "/USB0".
 * The receiver handles attach, detach and its own permission broadcast. On attach it lists devices
 * and asks UsbManager for permission; the permission reply or an existing grant mounts the first
 * device, and detach closes it and drops the path again. The static devices array is shared by the
 * receiver and the static helpers, which read the first partition of devices[0]. The helpers
 * return zeros, null or "/USB0" when the device is absent or reading fails.
 */
package com.dravitix.newmain;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.app.share.AppState;

public class UsbReceive extends BroadcastReceiver {
    /**
     * Set by requestPermission and cleared on detach; only index 0 is ever used.
     */
    private static UsbMassStorageDevice[] devices;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "com.dravitix.USB_PERMISSION": //自定义usb广播
                // Sent by the PendingIntent from requestPermission once the user answers the
                // permission dialog.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    mountUsb(true);
                }
                break;
            case UsbManager.ACTION_USB_DEVICE_ATTACHED: //android.hardware.usb.action.USB_DEVICE_ATTACHED
                //接收到存储设备插入广播
                requestPermission(context, intent);
                // The toast shows on any attach, even when no mass-storage device is found.
                Toast.makeText(context, "U盘已插入", Toast.LENGTH_SHORT).show();
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED: //android.hardware.usb.action.USB_DEVICE_DETACHED
                //接收到存储设备拔出广播
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the first device is closed; the array is dropped and the path removed even
                // when the intent carries no device.
                if (usbDevice != null) {
                    if (devices != null && devices.length > 0) {
                        devices[0].close(); //关闭usbDevice
                    }
                }
                devices = null;
                mountUsb(false);
                Toast.makeText(context, "U盘已拔出", Toast.LENGTH_SHORT).show();
                break;
        }

    }

    //挂载USB设备
    private static void mountUsb(boolean mount) {
        try {
            // Index 0 keeps the internal storage path. Mounting adds "/USB0" at index 1;
            // unmounting shrinks the array back to one entry. A device that fails to initialise
            // leaves the list as it was.
            String internalStoragePath = AppState.storagePaths[0];
            if (mount) {
                devices[0].init();
                AppState.storagePaths = new String[2];
                AppState.storagePaths[1] = "/USB0";
            } else {
                AppState.storagePaths = new String[1];
            }

            AppState.storagePaths[0] = internalStoragePath;
            // 写权限标志与存储路径按索引对应；U盘经libaums读写，不需要授权
            AppState.storageWritable = mount ? new boolean[]{AppState.storageWritable[0], true} : new boolean[]{AppState.storageWritable[0]};
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //请求挂载USB设备
    public static void requestPermission(Context context, Intent intent) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        devices = UsbMassStorageDevice.getMassStorageDevices(context); //U盘列表
        // Returning here leaves devices as an empty array, so the helpers fail on devices[0]
        // inside their try blocks and return their defaults.
        if (devices.length == 0) return; //不是U盘设备
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            mountUsb(true);
        } else {
            // Request code 0 and flags 0; the broadcast carries the custom action that onReceive
            // handles.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.dravitix.USB_PERMISSION"), 0);
            usbManager.requestPermission(devices[0].getUsbDevice(),pendingIntent);
        }
    }

    public static long[] getSpaceInfo() {
        // Stays all zeros when no device is set or the file system can't be read.
        long[] sizeInfo = new long[4]; //[已用空间, 剩余空间, 总空间, 文件单位]
        try {
            if (devices != null) {
                FileSystem fs = devices[0].getPartitions().get(0).getFileSystem();
                sizeInfo[0] = fs.getOccupiedSpace();  //已用空间
                sizeInfo[1] = fs.getFreeSpace();      //剩余空间
                sizeInfo[2] = fs.getCapacity();       //总空间
                sizeInfo[3] = fs.getChunkSize();      //每个存储单元大小
            }
        } catch (Exception e) {
        }

        return sizeInfo;
    }

    public static UsbFile getRootDirectory() {
        UsbFile result = null;
        try {
            if (devices != null) {
                result = devices[0].getPartitions().get(0).getFileSystem().getRootDirectory();
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static UsbFile findFile(String path) {
        UsbFile file = null;
        try {
            file = getRootDirectory();
            // For "/USB0/docs/a.txt" the prefix is removed and "docs/a.txt" is searched from the
            // root, while "/USB0" itself returns the root. Any exception, including a null root,
            // gives null.
            if (!path.equals("/USB0"))
                file = file.search(path.replace("/USB0/", ""));
        } catch (Exception e) {
            file = null;
        }

        return file;
    }

    public static String getFullPath(UsbFile file) {
        String result = "/USB0";
        try {
            // Walks up from the file, prefixing each ancestor's name until it reaches the root,
            // whose parent is null. So a.txt inside docs gives "/USB0/docs/a.txt", while the root
            // itself stays "/USB0".
            UsbFile folder = file.getParent();
            if (folder != null) {
                String relativePath = "/" + file.getName();
                while (folder.getParent() != null) {
                    relativePath = "/" + folder.getName() + relativePath;
                    folder = folder.getParent();
                }

                result = "/USB0" + relativePath;
            }
        } catch (Exception e) {
        }

        return result;
    }

    public static FileSystem getFileSystem() {
        FileSystem fs = null;
        try {
            if (devices != null) {
                fs = devices[0].getPartitions().get(0).getFileSystem();
            }
        } catch (Exception e) {
        }

        return fs;
    }


}
