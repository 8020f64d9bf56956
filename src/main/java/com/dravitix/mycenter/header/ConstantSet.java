/*
 * Shared constants for picking files: the folder where cropped images are saved, integer codes for
 * the image, video and audio types, and a serializable record of a picked file together with its
 * listener.
 */
package com.dravitix.mycenter.header;

import com.app.share.AppState;

import java.io.File;
import java.io.Serializable;

public class ConstantSet {
    public static final String savePath = AppState.folderPaths[3] + File.separator;
    public static int imageType = 1;
    public static int videoType = 2;
    public static int audioType = 3;

    public interface FileSelectListener {
        void onFileSelected(SelectFile selectFile);
    }

    public static class SelectFile implements Serializable {

        public String FilePath;
        public long FileSize;
        public String FileName;
        public String ErrCode;

    }
}
