/*
 * Holds the tuning constants for queueing, uploading and compression, and three mutable static
 * strings (URL, unique key, platform). The strings start empty and are read at send time, so their
 * setters must run before any upload.
 */
package com.misarel.gsp.android.dc;

public class Config
{
	
	public static final  int PERSISTENT_INTERVAL=5*1000;
	//默认第一次启动3秒后上传
	public static final  int FIRST_DELAY=3000;
	//默认最大为2048K
	public static  final int MAX_DATA_LENGTH=2*1024*1024;
	public static  final int POST_INTERVAL=20*1000;
		//数据最小超过这个长度做压缩
	public static  final int MIN_DEFLATE_LENGTH=320;
	/**
	 * 4*10*1024 = 40960 characters; getSendData stops adding records once the joined batch reaches
	 * this length.
	 */
	public static  final int LIMITED_POST_LENGTH=4*10*1024;
	
	public static  final String CAHR_SET="UTF-8";
	
	public static final String DCVER="1.0.0";
	private static String m_url="";
	private static String m_uniqueKey="";
	private static String m_platform="";
	public static final String DC_FILENAME="dc_log";
		
		public static String getPlatform() {
				return m_platform;
		}
		
		public static void setPlatform( String platform) {
				m_platform = platform;
		}
		
		public static void setURL( String url) {
				m_url = url;
		}
		
		public static String getURL() {
				return m_url;
		}
		
		public static void setUniqueKey( String key) {
				m_uniqueKey = key;
		}
		
		public static String getUniqueKey() {
				return m_uniqueKey;
		}

}
