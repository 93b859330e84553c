/*
 * Manages one app-private file, named at construction. It appends comma-separated text to the
 * file, checks whether it exists, reads it back as a string, and deletes it. removeAll works
 * differently: it recursively deletes the app's entire files directory.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.MDLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
	private String TAG = getClass().getSimpleName();
	private Context mContext;
	public String mFileName = "Tmpdata";
	public String mFilePath = mFileName;

	public FileHelper(Context m, String fileName) {
		mContext = m;
		this.mFileName = fileName;
		// This builds the same location that openFileOutput uses for mFileName. openFileOutput
		// rejects names that contain a path separator, so the name must be a plain file name.
		mFilePath = mContext.getFilesDir().getAbsolutePath() + "/" + mFileName;
	}

	/**
	 * Removes every file and folder under the app's files directory, and then that directory
	 * itself, not only this helper's file.
	 */
	public void removeAll() {
		String path = mContext.getFilesDir().getAbsolutePath() + "/";
		File file = new File(path);
		removeRecursion(file);
	}

	/**
	 * Deletes depth-first because File.delete cannot remove a directory that still has children.
	 * If listFiles returns null, the directory is deleted directly.
	 */
	public void removeRecursion(File myDir) {
		if (!myDir.exists())
			return;
		if (myDir.isFile()) {
			myDir.delete();
		} else if (myDir.isDirectory()) {
			File[] files = myDir.listFiles();
			if (files == null || files.length == 0) {
				myDir.delete();
				return;
			}
			for (File file : files) {
				removeRecursion(file);
			}
			myDir.delete();
		}
	}
	public void deleteLocalFile() {
		File f =  new File(mFilePath);
		if (f.isFile() && f.exists()) {  
			f.delete();
        }  
	}
	public boolean bIsFileExist() {
		MDLog.info(TAG,mFilePath);
		File f =  new File(mFilePath);
		if (f.isFile() && f.exists()) {  
			return true;  
        }  
		return false;
	}

	public void SaveLogToLocalDisk(String msg) {
		FileOutputStream outStream = null;
		try {
			// A comma is added only when the file already exists. Saving "a" and then "b"
			// therefore gives "a,b", with no leading comma.
			if (bIsFileExist())
				msg = ","+msg;
			// MODE_APPEND writes to the end of the file and creates it if it is missing.
			outStream = mContext.openFileOutput(mFileName, Context.MODE_APPEND);
			outStream.write(msg.getBytes());
		} catch (FileNotFoundException e) {
			MDLog.info(TAG, e.toString());
		} catch (Exception e) {
			MDLog.warn(TAG, e.toString());
		} finally {
			try {
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {
				MDLog.warn(TAG, e.toString());
			}
		}
	}
	
	/**
	 * Copies the stream to memory in 1024-byte chunks until EOF, then decodes the bytes with the
	 * platform default charset. It returns null on an IOException and leaves closing the stream to
	 * the caller.
	 */
	public String readInStream(FileInputStream inStream)  
	{  
	    try{  
	        ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
	        byte[] buffer = new byte[1024];  
	        int length=-1;  
	        while((length = inStream.read(buffer)) != -1 ) {  
	            outStream.write(buffer, 0, length);  
	        }  
	          
	        outStream.close();  
	        return outStream.toString();  
	    }catch(IOException e){  
	        e.printStackTrace();
	    }  
	    return null;  
	}  
	
	/**
	 * Returns null when the file is missing or reading fails.
	 */
	public String getJsonStringFromFile() {
		try {
			
			FileInputStream inStream = new FileInputStream(mFilePath);
			//byte转化成字符串
			String strlog = readInStream(inStream);
			MDLog.info(TAG,strlog);
			inStream.close();
			
			return strlog;
		} catch (FileNotFoundException e) {
			MDLog.info(TAG, "Read data error:" + e.toString());
		} catch (Exception e) {
			MDLog.info(TAG, "Read data error " + e.toString());
		}
		
		return null;
	}
	
	
	/**
	 * Returns "" when the file does not exist. If the read returns null, string concatenation
	 * appends the text "null".
	 */
	private String getLocalString() {
		String retStr = "";
		if (bIsFileExist())
			retStr+= getJsonStringFromFile();
		return retStr;
	}
	
}
