/*
 * Drains DataQueue batch by batch while records remain and NetworkUtils reports a connection. Each
 * batch is wrapped in brackets and posted with the unique key. Short payloads go as a URL-encoded
 * form; longer ones are deflated, Base64-encoded and URL-encoded into a raw body that carries a
 * "gz" header. A 2xx reply lets delSendData drop the batch. Any exception ends the loop and leaves
 * the batch queued for the next call.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import com.misarel.gsp.android.utils.Base64;
import com.misarel.gsp.android.utils.HttpUtils;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataSender {

	public static void sendDataToServer(Context context) {
		DataQueue dataQueue = DataQueue.getInstance(context);
		// 发送完了本次数据就退出
		while (dataQueue.hasData() == true
				&& NetworkUtils.isConnect(context)) {

			// Marks this batch as in flight; it stays at the head of the queue until delSendData
			// below removes it.
			String sendData = dataQueue.getSendData();
			try {
				// post
				Map<String, String> params = new HashMap<String, String>();
				params.put("_uniq_key", Config.getUniqueKey());
				params.put("_batch_value","["+sendData+"]");
				Log.d("DataSender", "url="+Config.getURL()+",params="+params.toString());
				if(needDeflate(params)){
					respFromPostDeflate(Config.getURL(),params);
				}else{
					respFromPost(Config.getURL(), params);
				}
				// Reached only when the post threw nothing, meaning the status was 200 to 299.
				dataQueue.delSendData();
			} catch (Exception e) {
				Log.e("DataSender", e.toString());
				// Without the break, a batch that failed would be posted again at once in the same
				// loop; it stays queued instead.
				break;
			}
		}

	}
	
	private static boolean needDeflate(Map<String, String> params){
		
		String paramStr = params.toString();
		// Measures the Map's toString text (braces, keys, '=' and ', ' included), not the encoded
		// body; above 320 characters the compressed path is used.
		boolean result =  paramStr.length() > Config.MIN_DEFLATE_LENGTH? true : false;
		
		return result;
	}
	
	
	private  static  void respFromPost(
        String url, Map<String, String> postParams) throws IOException {
           Log.d("DataSender", "respFromPost start...");
		DefaultHttpClient client = HttpUtils.getHttpClient();

		HttpPost postMethod = new HttpPost(url);
		
		ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>(postParams.size());
		for (Map.Entry<String, String> entry: postParams.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(list, Config.CAHR_SET);
		postMethod.setEntity(encodedFormEntity);

		//定义HttpResponse对象，接收response信息
		HttpResponse resp = client.execute(postMethod);
		
		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		
		// A non-2xx status is turned into an IOException, so sendDataToServer keeps the batch.
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					                          + ", not correct");
		}
       Log.d("DataSender", "respFromPost code:" + code);
	}
	
	private static void respFromPostDeflate(
			String url, Map<String, String> postParams) throws IOException{
		
		Log.d("DataSender", "respFromPostDeflate start...");
		DefaultHttpClient client = HttpUtils.getHttpClient();

		HttpPost postMethod = new HttpPost(url);
		
 		// Values are URL-encoded as a form. The whole query string is compressed, then
 		// encoded once more.
 		StringBuffer params=new StringBuffer();
		for (Map.Entry<String, String> entry : postParams.entrySet()) {
 			// An empty buffer means this is the first pair, which gets no leading '&'; pair order
 			// follows HashMap iteration.
 			if(params.toString().equals("")){
				params.append(entry.getKey()+"="+URLEncoder.encode(entry.getValue(), Config.CAHR_SET));
			}else{
				params.append("&"+entry.getKey()+"="+URLEncoder.encode(entry.getValue(), Config.CAHR_SET));
			}

		}
		
		// The Base64 text is URL-encoded again, so its '+', '/' and '=' become percent escapes,
		// and is sent as a plain string entity rather than a form.
		String postDataEncode = URLEncoder.encode(deflateAndBase64(params.toString()), "ISO-8859-1");
		StringEntity stringEntity = new StringEntity(postDataEncode, "ISO-8859-1");
		postMethod.setEntity(stringEntity);
       // Set only on this path, which tells the compressed body apart from the form post.
       postMethod.setHeader("gz", "on");
		//定义HttpResponse对象，接收response信息
		HttpResponse resp = client.execute(postMethod);
		
		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					                          + ", not correct");
		}
		Log.d("DataSender", "respFromPostDeflate code:" + code);
	}
	
	
	/**
	 * Deflates the UTF-8 bytes in zlib format, Base64-encodes them and strips newlines so the
	 * result is one line; null or empty input is returned unchanged.
	 */
	private static String deflateAndBase64(String str) throws IOException {
		String s;
		if (str == null || str.length() == 0) {
			s = str;
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(out);
			deflater.write(str.getBytes("utf-8"));
			deflater.flush();
			// close finishes the deflate stream; without it the final compressed bytes would be
			// missing from out.
			deflater.close();
			s = Base64.encode(out.toByteArray()).replaceAll("\n", "");
		}
		return s;
	}

}
