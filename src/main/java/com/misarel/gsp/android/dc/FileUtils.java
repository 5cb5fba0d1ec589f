/*
 * Stores a list of records as newline-separated lines in one file under the app's files directory,
 * through a singleton. read appends each line to the caller's list and returns their UTF-8 byte
 * total. write truncates the file and writes the given list. The reader and writer are opened on
 * demand and closed at the end of each call, so every call starts from the beginning of the file.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class FileUtils {
	
	private static FileUtils instance = null;
	private BufferedReader reader = null;
	private BufferedWriter writer = null;
	private Context context = null;
	private String fileName;
	public FileUtils(Context context, String fileName){
		this.context = context;
		this.fileName = fileName;
	}
	
	/**
	 * The context and file name from the first call are fixed; later arguments are ignored.
	 */
	public static FileUtils getInstance(Context context, String fileName){
		if(instance == null){
			synchronized(FileUtils.class){
				if(instance == null){
					instance = new FileUtils(context, fileName);
				}
			}
		}
		return instance;
	}
	
	//string line without '\n'
	public synchronized int read(List<String> list){
      int cursize=0;
	  try{
		if (reader == null) {
			reader = new BufferedReader(new FileReader(new File(context.getFilesDir()+fileName)));
		}
		String line = null;
		// The reader is closed after a normal end, and on an IOException, including a missing
		// file, so the next read opens the file again.
		while((line = reader.readLine()) != null){
			list.add(line);
			// Counts bytes the same way as DataQueue.getStringLength, so the loaded curDataSize
			// matches later push and remove arithmetic.
			cursize+=line.getBytes(Config.CAHR_SET).length;
		}
		reader.close();
		reader = null;
	  }catch(IOException e){
		  
		  try {
			if(reader != null){
				reader.close();
				reader = null;
			}
		} catch (IOException e1) {
			
		}
		  
		  Log.e("FileUtils", "读取本地缓存文件失败:"+e.toString());
	  }
	  return cursize;
	}
	
	//string line without '\n'
	public synchronized void write(List<String> list){
		long start=System.currentTimeMillis();
		try{
			  if(writer == null){
				// FileWriter without append truncates the file, so it holds only the list passed
				// to this call.
				writer = new BufferedWriter(new FileWriter(new File(context.getFilesDir()+fileName)));
			  }
			  
			  for(String string : list){
				writer.write(string+"\n");
			  }
			  
			  writer.flush();
		}catch(IOException e){
			// Failures are only logged; the caller cannot tell, and DataQueue has already cleared
			// queueState, so the same data is not written again until the list changes.
			Log.i("FileUtils","同步内存数据到本地失败:"+e.toString());
		}finally{
			
			try {
				if(writer != null){
					writer.close();
					writer = null;
				}
				   
			} catch (IOException e) {
			}
		}
		
		Log.i("FileUtils","数据写到本时间:"+(System.currentTimeMillis()-start)+",记录条数:"+list.size());
	}
}
