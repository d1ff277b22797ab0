/*
 * Writes a received file to the path given as a string, replacing any regular file already there;
 * each write is flushed at once, release closes the stream, and deleteFile removes a partial
 * result.
 */
package com.zalnolio.cchelper.sdk.apkforward;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ApkFileWriter {

	private String mName;
	private File file;
	private OutputStream output;
	
	
	public ApkFileWriter(String name) throws Exception{
		this.mName = name;
		file = new File(mName);
		if(file.exists() && file.isFile()){
			file.delete();
		}
		// If createNewFile returns false the stream stays null and every later write is silently
		// skipped.
		if(file.createNewFile()){
			output = new FileOutputStream(file);
		}
	}
	
	public void write(byte[] data) throws IOException {
		if (output != null) {
			output.write(data);
			output.flush();
		}
	}

	public void deleteFile() {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
	
	public void release(){
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getName(){
		return mName;
	}
}
