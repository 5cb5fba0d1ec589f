/*
 * Sends HTTP GET, POST, PUT and DELETE requests to a backend and turns each reply into a checked
 * JSONObject. Every request method builds a new HttpHelper with a RequestRetryHandler, sends the
 * params, and passes the DataResult to parseResponse. parseResponse demands HTTP 200, runs the
 * body through SecretUtils.decryptb64 with secretKey, parses it as a JSON object and requires ret
 * to be 0 and checkRandomString to echo the caller's value. POST and PUT can instead form-encode
 * the params, encrypt them with the same key and send the result as the raw body.
 */
package com.misarel.gsp.android.base.backend;

import android.util.Log;

import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.base.net.http.HttpHelper;
import com.misarel.gsp.android.base.net.http.RequestRetryHandler;
import com.misarel.gsp.android.exception.GspException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 封裝、处理和服务器后端的交互操作
 * 
 *
 */
@Deprecated
public class Commucation {
	public static final String LOG_TAG = "GSP_Commucation";

	/**
	 * 
	 * do get request
	 * 
	 * @throws GspException
	 */
	public static JSONObject doGetRequest(String serverUrl,
			Map<String, String> params, String secretKey,
			String checkRandomString) throws GspException {

		// Stays null if the reply body is null, which parseResponse passes through as a null
		// result rather than an error.
		JSONObject remoteServerResponse = null;
		// 创建带重试处理的HttpHelper
		HttpHelper httpHelper = new HttpHelper(new RequestRetryHandler());
		try {
			Log.d(LOG_TAG, "request url:" + serverUrl);
			DataResult<String> dataResult = httpHelper.get(serverUrl, params);
			remoteServerResponse = parseResponse(dataResult, secretKey,
					checkRandomString);
		} catch (ParseException e) {
			throw new GspException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new GspException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);
		} catch (GspException e) {
			throw new GspException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new GspException(e.getMessage(), e);
		}
		return remoteServerResponse;
	}

	/**
	 * 
	 * do post request using user-defined parameters
	 * 
	 * @throws GspException
	 * @throws JSONException
	 */
	public static JSONObject doPostRequest(String serverUrl,
			Map<String, String> params, String secretKey,
			String checkRandomString, boolean isNeedToEnc)
			throws GspException, JSONException {
		JSONObject remoteServerResponse = null;
		HttpHelper httpHelper = new HttpHelper(new RequestRetryHandler());
		try {
			DataResult<String> dataResult;
			if (isNeedToEnc) {
				// "k1=v1&k2=v2", URL-encoded as a form, is encrypted as the body
				String paramString = HttpHelper.formText(params);
				// getBytes() uses the platform default charset, which on Android is UTF-8; the
				// same secretKey later decrypts the response in parseResponse.
				String requestBody = SecretUtils.encryptb64(secretKey,
						paramString.getBytes());
				// The encrypted string is the whole body and null is passed as the second
				// argument, so the plain params are not sent in any other form.
				dataResult = httpHelper.postAsStream(serverUrl, null, requestBody);
			} else {
				// Unencrypted path, yet parseResponse still decrypts the reply, so the server must
				// encrypt its responses either way.
				dataResult = httpHelper.post(serverUrl, params);
			}
			remoteServerResponse = parseResponse(dataResult, secretKey,
					checkRandomString);
		} catch (ClientProtocolException e) {
			throw new GspException(e.getMessage(), e);

		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);

		}
		return remoteServerResponse;

	}

	/**
	 * 
	 * do put request using user-defined parameters
	 * 
	 * @throws GspException
	 * @throws JSONException
	 */
	public static JSONObject doPutRequest(String serverUrl,
			Map<String, String> params, String secretKey,
			String checkRandomString, boolean isNeedToEnc)
			throws GspException, JSONException {
		JSONObject remoteServerResponse = null;
		HttpHelper httpHelper = new HttpHelper(new RequestRetryHandler());
		try {
			DataResult<String> dataResult;
			if (isNeedToEnc) {
				// "k1=v1&k2=v2", URL-encoded as a form, is encrypted as the body
				String paramString = HttpHelper.formText(params);
				String requestBody = SecretUtils.encryptb64(secretKey,
						paramString.getBytes());
				// Same pattern as the encrypted POST, only with the PUT verb.
				dataResult = httpHelper.putAsStream(serverUrl, null, requestBody);
			} else {
				dataResult = httpHelper.put(serverUrl, params);
			}
			remoteServerResponse = parseResponse(dataResult, secretKey,
					checkRandomString);
		} catch (ClientProtocolException e) {
			throw new GspException(e.getMessage(), e);

		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);

		}
		return remoteServerResponse;
	}

	/**
	 * 
	 * do delete request
	 * 
	 * @throws GspException
	 */
	public static JSONObject doDeleteRequest(String serverUrl,
			Map<String, String> params, String secretKey,
			String checkRandomString) throws GspException {

		JSONObject remoteServerResponse = null;
		// 创建带重试处理的HttpHelper
		HttpHelper httpHelper = new HttpHelper(new RequestRetryHandler());
		try {
			DataResult<String> dataResult = httpHelper.delete(serverUrl,
					params);
			remoteServerResponse = parseResponse(dataResult, secretKey,
					checkRandomString);
		} catch (ParseException e) {
			throw new GspException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new GspException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);
		} catch (GspException e) {
			throw new GspException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new GspException(e.getMessage(), e);
		}
		return remoteServerResponse;
	}

	/*
	 * 解析响应数据，并将客户端和服务器的验证串进行校验
	 */
	public static JSONObject parseResponse(DataResult<String> dataResult,
			String secretKey, String checkRandomString) throws GspException,
			JSONException, ParseException, IOException {
		// check the http response code
		if (dataResult.getRcode() != HttpStatus.SC_OK) {
			throw new GspException(
					"remote server response http code is :"
							+ dataResult.getRcode() + ",the response message:"
							+ dataResult.getMessage());
		}
		String result = dataResult.getData();
		Log.d(LOG_TAG, "from rest api server response:" + result);
		// A null body is not an error: the caller gets null and the do* methods return it
		// unchanged.
		if (null == result) {
			return null;
		}

		// 对服务器的响应进行解码
		String decodeResult = SecretUtils.decryptb64(secretKey,
				result.getBytes());
		Log.d(LOG_TAG, "decodeResult length=" + decodeResult.length());

		// nextValue returns whatever the first JSON value is; the cast assumes the decrypted text
		// begins with an object, so a JSON array or bare string fails with ClassCastException.
		JSONTokener jsonTokener = new JSONTokener(decodeResult);
		JSONObject json = null;
		try {
			json = (JSONObject) jsonTokener.nextValue();
			// getInt throws JSONException when ret is missing or not numeric, and that exception
			// escapes the catch below unchanged.
			int serverErrorCode = json.getInt("ret");
			// Checked before the random string, so ret 1 rejects the reply even if
			// checkRandomString matches.
			if (serverErrorCode != 0) {
				throw new GspException(json.toString());
			}
			// check the random string
			if (!checkRandomString.equals(json.getString("checkRandomString"))) {
				throw new GspException("check random string error");
			}
		} catch (GspException e) {
			throw new GspException(decodeResult);
		}
		// Reached only with ret 0 and a matching random string.
		return json;
	}

}
