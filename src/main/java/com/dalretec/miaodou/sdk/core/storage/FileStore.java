/*
 * Keeps a comma-separated text list in one file under the app's private files directory. write
 * appends an entry, adding a comma when the file already exists; read returns the whole file as
 * one string; deleteFile removes it. write opens the file by defaultFileName through
 * openFileOutput while the other methods use filePath, so both public fields must keep naming the
 * same file.
 */
package com.dalretec.miaodou.sdk.core.storage;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.MDLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件缓存存储
 *
 */
public class FileStore {

    private String tag = this.getClass().getSimpleName();
    public String defaultFileName = "Tmpdata";
    private Context context;
    public String filePath = defaultFileName;

    /**
     * filePath is built from getFilesDir, the directory openFileOutput writes into, so both routes
     * reach the same file for a plain file name.
     */
    public FileStore(Context context, String filename) {
        this.context = context;
        defaultFileName = filename;
        filePath = this.context.getFilesDir().getAbsolutePath() + "/"
                + defaultFileName;
    }

    /**
     * 删除文件
     */
    public void deleteFile() {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    /**
     * 判断文件是否存在
     *
     * @return
     */
    public boolean fileExists() {
        // The path is logged only when MDLog's debug switch is on.
        MDLog.info(tag, filePath);
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * write data in to file
     */
    public void write(String data) {
        FileOutputStream fout = null;
        try {
            // The first entry is written bare and later ones get a leading comma, so writing a
            // then b leaves a,b.
            if (fileExists()) {
                data = "," + data;
            }

            // MODE_APPEND adds to existing content or creates the file; failures are logged, never
            // thrown.
            fout = context.openFileOutput(defaultFileName,
                    Context.MODE_APPEND);
            fout.write(data.getBytes());

        } catch (FileNotFoundException e) {
            MDLog.info(tag, e.toString());
        } catch (Exception e) {
            MDLog.warn(tag, e.toString());
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                MDLog.warn(tag, e.toString());
            }
        }
    }

    /**
     * Reads one byte at a time until end of stream and decodes with the platform charset; the
     * caller must close fin. Returns null on IOException.
     */
    public String readStream(FileInputStream fin) {
        try {
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            int ch;
            while ((ch = fin.read()) != -1) {
                bytestream.write(ch);
            }
            bytestream.close();
            return bytestream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * read data from file
     */
    public String read() {
        String ret = null;
        try {
            // A missing file returns null rather than an empty string; the contents are logged
            // only with debug on.
            FileInputStream fin = new FileInputStream(filePath);
            ret = readStream(fin);
            MDLog.info(tag, ret);
            fin.close();
        } catch (FileNotFoundException e) {
            MDLog.info(tag, "Read data error:" + e.toString());
            return null;
        } catch (Exception e) {
            MDLog.info(tag, "Read data error " + e.toString());
            return null;
        }

        return ret;
    }
}
