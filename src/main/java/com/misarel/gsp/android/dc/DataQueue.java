/*
 * Keeps pending records in memory as a process-wide singleton and loads leftovers from the cache
 * file when it is first created. push appends a record and evicts the oldest records by byte size.
 * getSendData joins a batch from the head and counts it in m_curSendNum; after a successful post,
 * delSendData removes that many records from the head. queueState records whether the list changed
 * since the last flushToFile, which rewrites the whole list to the file.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DataQueue {
	private static String LOG_TAG = "DataQueue";

	private static DataQueue instance = null;

	private List<String> m_queue = new ArrayList<String>();

	/**
	 * Records at the head of m_queue taken by the last getSendData; push and delSendData keep it
	 * pointing at the head.
	 */
	private int m_curSendNum = 0; // 当前正在发送的数据条数
	private Context m_context = null;

	/**
	 * Sum of the UTF-8 byte lengths of queued records, not a record count.
	 */
	private int curDataSize=0;

	/**
	 * Set by every change to the list and cleared only by flushToFile, so unchanged lists are not
	 * rewritten.
	 */
	private boolean queueState=false;

	private DataQueue(Context context) {
		m_context = context;
		// read from local file
		try {
			if (m_queue.size() <= 0) {
				long start = System.currentTimeMillis();
				curDataSize = FileUtils.getInstance(context, Config.DC_FILENAME)
						.read(m_queue);
				Log.i(LOG_TAG, "加载上次未发送数据耗时:"
						+ (System.currentTimeMillis() - start) + ",字节大小:"
						+ curDataSize + ",记录数量" + m_queue.size());
			}

		} catch (Exception e) {
			Log.e(LOG_TAG,e.toString());
		}

	}

	/**
	 * The Context from the first call is kept; later calls ignore their argument.
	 */
	public static DataQueue getInstance(Context context) {
		if (instance == null) {
			synchronized (DataQueue.class) {
				if (instance == null) {
					instance = new DataQueue(context);
				}
			}
		}
		return instance;
	}

	public synchronized void push(String data) {
		m_queue.add(data);
		curDataSize+=this.getStringLength(data);
		// Evicts from the head until under the limit; when an evicted record belonged to the
		// in-flight batch, m_curSendNum drops so delSendData later removes only what is still at
		// the head.
		while(curDataSize>=Config.MAX_DATA_LENGTH&&m_queue!=null&&m_queue.size()>0){
			Log.d(LOG_TAG,"缓存日志大小:"+curDataSize+",删除部分日志日志.....");
			curDataSize-=this.getStringLength(m_queue.remove(0));
			if(m_curSendNum>0) {
				Log.i(LOG_TAG, "当前有正在发送的数据，更新正在发送数据的索引");
				m_curSendNum--;
			}
		}
		queueState=true;
	}

	public int getStringLength(String value){
		
		int  result = 0;
		
		// Null or empty strings count as zero bytes, and so does an encoding failure.
		if (null != value && value.length() > 0){
			
			try {
				
				result = value.getBytes(Config.CAHR_SET).length;
				
			} catch (UnsupportedEncodingException e) {
				
				Log.e(LOG_TAG,"编码错误:" + e.toString());
			}	
		}
		
		return result;
	}
	
	public synchronized void delSendData() {

		// 最后的索引
	    if (m_curSendNum == m_queue.size()) {
	    	m_queue.clear();
	    	curDataSize=0;
	    } else {
			for (int i = 0; i < m_curSendNum; i++) {
				curDataSize-=this.getStringLength(m_queue.remove(0));
			}
		}
		m_curSendNum = 0;
		queueState=true;
	}

	public synchronized void flushToFile() {
		if (queueState) {
			queueState=false;
			FileUtils.getInstance(m_context, Config.DC_FILENAME).write(m_queue);
		} else {
			Log.i(LOG_TAG, "no new data,nothing to do!");
		}
	}

	public synchronized String getSendData() {

		StringBuffer sbData = new StringBuffer();
		m_curSendNum = 0;

		for (int i = 0; i < m_queue.size(); i++) {

			if (i == 0) {
				sbData.append(m_queue.get(i));
			} else {
				sbData.append(       "," +m_queue.get(i) );
			}

			m_curSendNum++;
            // The record that crosses the limit is still included. For example, records of 30000
            // and 15000 characters give one 45001-character batch with m_curSendNum 2.
            if(sbData.length()>=Config.LIMITED_POST_LENGTH||m_curSendNum>=10){
            	break;
            }
		}

		return sbData.toString();
	}

	/**
	 * Returns bytes, not the number of records.
	 */
	public synchronized int getQuereSize() {
		return curDataSize;
	}

	public boolean hasData() {
		return m_queue.size() > 0 ? true : false;
	}
}
