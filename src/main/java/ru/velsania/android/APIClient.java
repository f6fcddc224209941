/*
 * Wraps a JSON-over-HTTP server API as static calls that share one login session held in static
 * fields. setServerAddress picks the host, which the server may redirect to another API host and
 * scheme. login or loginWithSessionID then stores the session ID, and every other call posts a
 * form carrying that SessionID through requestPath, which parses a JSON object or array from the
 * reply. When the server reports an expired session, requestPath logs in again with the stored
 * login and password and repeats the request once. The address must be set and a login done before
 * session calls, and failures come back as null, false or 0 instead of exceptions.
 */
package ru.velsania.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIClient {

	public static final boolean ENABLE_SUPPORT = true; // support request

	public static final String demoServerAddress = "demo-server.example";
	public static final String demoLogin = "demo_user";
	public static final String demoPassword = "DEMO_PASSWORD_PLACEHOLDER";

	public static final boolean SCROLL_ON_LOGIN_SCREEN_ENABLED = true;

	/**
	 * Host name in ASCII form, set by setServerAddress and possibly replaced by the APIHost the
	 * server returns; with sessionServerScheme it forms the base of every request URL except the
	 * feedback upload.
	 */
	private static String sessionServerAddress = null;
	private static String sessionServerScheme = "https";
	/**
	 * Login and password are kept after a successful login so requestPath can log in again when
	 * the server reports an expired session; logout clears them.
	 */
	private static String sessionLogin = null;
	private static String sessionPassword = null;
	/**
	 * Sent as the SessionID field by every session call; login and loginWithSessionID reset it to
	 * null first, so it stays null after a failed attempt.
	 */
	private static String sessionID = null;
	/**
	 * Result of the last getUserSettings call, overwritten each time, with null when that request
	 * returns nothing.
	 */
	public static JSONObject userSettings = null;
	/**
	 * When non-null, this is appended as a UserAgent field to every request made through
	 * requestPath.
	 */
	public static String userAgent = null;

	public static String getSessionID() {
		return sessionID;
	}

	public static String getSessionLogin() {
		return sessionLogin;
	}

	/**
	 * ErrorCode value that makes requestPath log in again and repeat the request.
	 */
	public static final int RESPONSE_ERROR_EXPIRED_SESSION = 2;
	/**
	 * Response of /api/settings from the last setServerAddress call; cleared at the start of each
	 * call and left null if that request fails.
	 */
	public static JSONObject settings = null;

	/**
	 * Targets the current session scheme and host; every session call goes through here, and only
	 * the feedback upload passes its own host.
	 */
	private static Object requestPath(String path, List<NameValuePair> params, StringBuilder error) {
		return requestPath(path,params,error,sessionServerScheme,sessionServerAddress);
	}

	private static Object requestPath(String path, List<NameValuePair> params, StringBuilder error, String serverScheme, String serverAddress) {
		Object res = null;
		
		// The UserAgent pair is added to the caller's own list, so that list grows by one entry on
		// each call.
		if (userAgent != null) {
			if (params == null) {
				params = new ArrayList<NameValuePair>(1);
			}

			params.add(new BasicNameValuePair("UserAgent", userAgent));
		}


		Log.d("APIClient.requestPath", "path: " + path + ", server: " + serverAddress);
		// The request URL, and later the response body or error text, are passed to
		// SupportRequestActivity.addLogMessage as HTTP_REQUEST, HTTP_RESPONSE and HTTP_ERROR
		// lines.
		SupportRequestActivity.addLogMessage("HTTP_REQUEST=" + serverScheme + "://" + serverAddress + path);

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(serverScheme + "://" + serverAddress + path);

		try {
			UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(postEntity);
			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			res = parseServerResponse(entity);
			// A retry needs a JSON object with ErrorCode 2, an existing session, and a successful
			// re-login. login sets sessionID to null before its own request, so if that request
			// also answers with ErrorCode 2 the sessionID check fails there and recursion stops
			// after one level. A failed re-login leaves sessionID null, and the expired-session
			// response is returned as the result.
			if (res != null
					&& (res instanceof JSONObject)
					&& !((JSONObject) res).isNull("ErrorCode")
					&& ((JSONObject) res).getInt("ErrorCode") == RESPONSE_ERROR_EXPIRED_SESSION
					&& sessionID != null
					&& APIClient.login(sessionLogin, sessionPassword, error)) {
				// replace sessionID in params
				if (params != null && sessionID != null) {
					for (int i = 0; i < params.size(); i++) {
						NameValuePair pair = params.get(i);
						if (pair.getName() == "SessionID") {
							params.remove(i);
							params.add(new BasicNameValuePair("SessionID", sessionID));
							break;
						}
					}
				}
				// and send once more
				UrlEncodedFormEntity postEntity1 = new UrlEncodedFormEntity(params, "UTF-8");
				httpPost.setEntity(postEntity1);
				response = httpClient.execute(httpPost);

				entity = response.getEntity();
				res = parseServerResponse(entity);
			}
		} catch (Exception e) {
			// Any exception ends up here, including malformed JSON from parseServerResponse. error
			// gets a fixed no-connection message with the exception text, and res keeps whatever
			// was parsed before the failure.
			Log.e("APIClient.requestPath", "Error: " + e.getMessage());
			SupportRequestActivity.addLogMessage("HTTP_ERROR=" + e.getMessage());
			error.append("Нет соединения с сервером (" + e.getMessage() + ")");
		}
		// Reached after both success and failure, because the catch never rethrows, so the
		// connection manager is always shut down.
		httpClient.getConnectionManager().shutdown();

		return res;
	}

	public static void setServerAddress(String address) {
		// Resetting settings and the scheme first keeps a previous server's API redirect from
		// carrying over to the new address.
		settings = null;
		sessionServerScheme = "https";
		if (address == null)
			sessionServerAddress = null;
		else {
			// IDN.toASCII turns an internationalized host name into its ASCII form so it can be
			// placed in the request URL.
			sessionServerAddress = IDN.toASCII(address);
			List<NameValuePair> params = new ArrayList<NameValuePair>(0);
			StringBuilder error = new StringBuilder();

			try {
				// Sent to the address just set and before any login, so the form is empty apart
				// from a possible UserAgent.
				JSONObject response = (JSONObject) requestPath("/api/settings", params, error);
				if (response != null) {
					if (!response.isNull("APIHost")) {
						String apiHost = response.getString("APIHost");
						int pos = apiHost.indexOf("://");
						if (pos >= 0) {
							String scheme = apiHost.substring(0, pos);
							if (scheme != null && scheme.length() > 0)
								sessionServerScheme = scheme;
							apiHost = apiHost.substring(pos + 3);
						}
						sessionServerAddress = apiHost;
					} else if (!response.isNull("Error"))
						error.append(response.getString("Error"));
					// Stored even when the reply has only an Error field, so settings is non-null
					// whenever the server answered with a JSON object; the error text itself stays
					// in the local builder.
					settings = response;

				}			
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does not use the session: posts params to a full URL with HttpURLConnection and returns the
	 * body as text, or null on any exception. Response lines are joined without separators, so a
	 * multi-line body loses its line breaks.
	 */
	public static String httpPostRequest(String url, List<NameValuePair> params) {
		String res = null;
		URL _url;
		HttpURLConnection conn = null;
		try {
			StringBuilder postParams = new StringBuilder();
			boolean first = true;

			for (NameValuePair pair : params) {
				if (first) {
					first = false;
				} else {
					postParams.append("&");
				}

				// Names and values are URL-encoded and joined with "&"; for example a pair Name =
				// "a b&c" becomes Name=a+b%26c.
				postParams.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				postParams.append("=");
				postParams.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			// After URL-encoding the text is plain ASCII, so the byte count used for
			// Content-Length equals the number of characters sent.
			byte[] postData = postParams.toString().getBytes();
			_url = new URL(url);
			conn = (HttpURLConnection) _url.openConnection();
			// Connecting may take up to 30 seconds, but each read waits at most one second before
			// failing.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
			conn.setUseCaches(false);
			System.setProperty("java.net.preferIPv4Stack", "true");
			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.close();
			int responseCode = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
			InputStream is;
			// For status 400 and above the body is read from the error stream, so the server's
			// error text is returned like a normal reply.
			if (responseCode >= 400) {
				is = conn.getErrorStream();
			} else {
				is = conn.getInputStream();
			}
			Log.d("httpPostRequest", "code = " + responseCode + " | message = " + responseMessage);
			StringBuilder sb = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			res = sb.toString();
			Log.d("httpPostRequest", res);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path so the connection is released even when writing or reading fails.
			if (conn != null)
				conn.disconnect();
		}
		return res;
	}

	/**
	 * Reads the whole entity as a string and picks the parser by its first character: "[" gives a
	 * JSONArray, "{" a JSONObject, and anything else, including an empty body or a null entity,
	 * gives null. Malformed JSON throws up to requestPath.
	 */
	private static Object parseServerResponse(HttpEntity httpEntity) throws Exception {
		Object o = null;
		if (httpEntity != null) {
			String responseBody = EntityUtils.toString(httpEntity);

			// decode escape sequences for the logs; the JSON parser decodes its own
			String loggedBody = UnescapeString.unescape_perl_string(responseBody);

			// Only bodies of up to 256 characters go to logcat, while the support log always gets
			// the full text.
			Log.d("APIClient.requestPath", "response=" + (loggedBody.length() <= 256 ? loggedBody : "<too long>"));
			SupportRequestActivity.addLogMessage("HTTP_RESPONSE=" + loggedBody);

			if (!responseBody.isEmpty()) {
				if (responseBody.charAt(0) == '[')
					o = new JSONArray(responseBody);
				else if (responseBody.charAt(0) == '{')
					o = new JSONObject(responseBody);
			}
		}
		return o;
	}

	/**
	 * Needs no session and returns true only when Result equals 1. A server Error text is kept in
	 * a local builder, so the caller only sees false.
	 */
	public static boolean requestPasswordRecovery(String email) {
		boolean res = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("Email", email));
		StringBuilder error = new StringBuilder();

		try {
			// A JSON array reply makes this cast throw ClassCastException, and the empty catch
			// turns it into the default result; the same holds in every method below that casts
			// the response.
			JSONObject response = (JSONObject) requestPath("/api/remember", params, error);
			if (response != null) {
				if (!response.isNull("Result"))
					res = (response.getInt("Result") == 1);
				else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Sends Login and Password; success is marked only by a SessionID field in the reply, and a
	 * server Error text is appended to the caller's error.
	 */
	public static boolean login(String name, String password, StringBuilder error) {
		boolean res = false;
		// Clearing the session first means a failed login leaves none, and requestPath's retry
		// check sees no session while this request runs.
		sessionID = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("Login", name));
		params.add(new BasicNameValuePair("Password", password));
		try {
			JSONObject response = (JSONObject) requestPath("/api/login", params, error);
			if (response != null) {
				if (!response.isNull("SessionID")) {
					sessionID = response.getString("SessionID");
					// The login and password are kept only so requestPath can log in again after
					// ErrorCode 2.
					sessionLogin = name;
					sessionPassword = password;
					res = true;
				} else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Credentials are cleared whether or not the logout request reaches the server.
	 */
	public static void logout() {
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		try {
			requestPath("/api/logout", params, error);
		} catch (Exception e) {
		}
		sessionLogin = null;
		sessionPassword = null;
		sessionID = null;
	}

	public static JSONArray getCameras() {
		return getCameras(null);
	}

	/**
	 * With no IDs or an empty array no CameraID field is sent; otherwise IDs go as one text such
	 * as "[3, 7]", built as "3", then "3, 7", then wrapped. optInt turns a non-numeric entry into
	 * 0.
	 */
	public static JSONArray getCameras(JSONArray cameraIDs) {
		JSONArray res = null;
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		if (cameraIDs != null && cameraIDs.length() > 0) {
			String cameraIDList = "";
			for (int i = 0; i < cameraIDs.length(); i++) {
				if (i > 0)
					cameraIDList += ", ";
				cameraIDList += cameraIDs.optInt(i);
			}
			cameraIDList = "[" + cameraIDList + "]";
			params.add(new BasicNameValuePair("CameraID", cameraIDList));
		}
		try {
			res = (JSONArray) requestPath("/api/getCameras", params, error);
		} catch (Exception e) {
		}
		return res;
	}

	public static JSONObject getCameraCategories() {
		JSONObject res = null;
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		// Asks the server for replies in its category mode by always sending
		// CategoryModeSupportIsEnabled=1.
		params.add(new BasicNameValuePair("CategoryModeSupportIsEnabled", "1")); // let's request categories support mode on
		try {
			res = (JSONObject) requestPath("/api/getCameraCategories", params, error);
		} catch (Exception e) {

		}
		return res;
	}

	public static JSONObject getServerDateTime() {
		JSONObject res = null;
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		params.add(new BasicNameValuePair("SessionID", sessionID));
		try {
			res = (JSONObject) requestPath("/api/getCurrentTime", params, error);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns the URL field of the server's reply, or null. dateTime is sent in TS as whole
	 * seconds, so 5999 ms becomes 5, and a null dateTime sends 0. Connection failures are appended
	 * to the caller's error.
	 */
	public static String getTranslationURL(int cameraID, Date dateTime, int timeZoneOffset, String format, boolean lightStream, StringBuilder error) {
		String res = null;
		Long ts = 0L;

		if (dateTime != null) {
			ts = dateTime.getTime() / 1000;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
		params.add(new BasicNameValuePair("TS", ts.toString()));
		params.add(new BasicNameValuePair("TZ", Integer.toString(timeZoneOffset)));
		params.add(new BasicNameValuePair("Format", format));
		params.add(new BasicNameValuePair("LightStream", lightStream ? "1" : "0"));

		try {
			JSONObject obj = (JSONObject) requestPath("/api/getTranslationURL", params, error);
			if (obj != null && !obj.isNull("URL")) {
				res = obj.getString("URL");
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Tells the server to stop the stream behind a URL from getTranslationURL; the reply is
	 * ignored.
	 */
	public static void closeTranslationURL(String URL) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("URL", URL));
		StringBuilder error = new StringBuilder();
		try {
			requestPath("/api/StopTranslation", params, error);
		} catch (Exception e) {
		}
	}

	/**
	 * Requests a light JPG translation URL, downloads and decodes it, and always calls
	 * closeTranslationURL in finally. Returns null when no URL is given, on IOException, or when
	 * BitmapFactory cannot decode the stream.
	 */
	public static Bitmap getImage(int cameraID, Date date, int timeZoneOffset) {
		Bitmap res = null;
		StringBuilder error = new StringBuilder();
		String str = getTranslationURL(cameraID, date, timeZoneOffset, "JPG", true, error);

		if (str != null) {
			URL url;
			try {
				url = new URL(str);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				res = BitmapFactory.decodeStream(input);
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeTranslationURL(str);
			}
		}
		return res;
	}

	/**
	 * Wraps a single camera ID in a list so both overloads send the same fields.
	 */
	public static JSONArray getEvents(int cameraID, String upperDate, long upperID, String lowerDate, long lowerID, int count, boolean isLight) {
		ArrayList<Integer> cameraIDs = new ArrayList<Integer>();

		cameraIDs.add(cameraID);
		return getEvents(cameraIDs, upperDate, upperID, lowerDate, lowerID, count, isLight);
	}

	/**
	 * Camera choice: none sends CameraID 0, one sends CameraID n, and several send CameraIDList
	 * such as "[1, 2]". Dates go only when non-null, while UpperID, LowerID and Count are always
	 * sent, and OnlyMotion is fixed at 1.
	 */
	public static JSONArray getEvents(ArrayList<Integer> cameraIDs, String upperDate, long upperID, String lowerDate, long lowerID, int count, boolean isLight) {
		JSONArray res = null;
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		params.add(new BasicNameValuePair("SessionID", sessionID));
		if (cameraIDs == null || cameraIDs.size() == 0) {
			params.add(new BasicNameValuePair("CameraID", Integer.toString(0)));
		} else if (cameraIDs.size() == 1) {
			params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraIDs.get(0))));
		} else {
			String cameraIDList = "";
			for (int i = 0; i < cameraIDs.size(); i++) {
				if (i > 0)
					cameraIDList += ", ";
				cameraIDList += cameraIDs.get(i);
			}
			cameraIDList = "[" + cameraIDList + "]";
			params.add(new BasicNameValuePair("CameraIDList", cameraIDList));
		}
		if (upperDate != null) {
			params.add(new BasicNameValuePair("UpperDate", upperDate));
		}
		params.add(new BasicNameValuePair("UpperID", Long.toString(upperID)));
		if (lowerDate != null) {
			params.add(new BasicNameValuePair("LowerDate", lowerDate));
		}
		params.add(new BasicNameValuePair("LowerID", Long.toString(lowerID)));
		params.add(new BasicNameValuePair("Count", Integer.toString(count)));
		params.add(new BasicNameValuePair("OnlyMotion", "1"));
		params.add(new BasicNameValuePair("IsLight", isLight ? "1" : "0"));
		try {
			res = (JSONArray) requestPath("/api/getEvents", params, error);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns true only for Result equal to 1; the error text stays local, so the boolean is the
	 * only outcome reported.
	 */
	public static boolean addTicket(int cameraID, String message, String techInfo) {
		boolean res = false;
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
		params.add(new BasicNameValuePair("Message", message));
		params.add(new BasicNameValuePair("TechInfo", techInfo));

		try {
			JSONObject response = (JSONObject) requestPath("/api/addTicket", params, error);
			if (response != null) {
				if (!response.isNull("Result"))
					res = (response.getInt("Result") == 1);
				else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}

		return res;
	}

	/**
	 * Posts to a fixed feedback host with no SessionID. Login, server address, camera, message and
	 * tech info are packed into one message field as name=value lines. Unlike the other calls,
	 * Result is read as a boolean.
	 */
	public static boolean postUploadForpostFeedback(int cameraID, String message, String techInfo) {
		boolean res = false;
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		String msg = "";
		msg += "Login" + "=" + sessionLogin + "\n";
		msg += "ServerAddress" + "=" + sessionServerAddress + "\n";
		msg += "CameraID" + "=" + cameraID + "\n\n";
		msg += "Message" + "=" + message + "\n\n";
		msg += "TechInfo" + "=" + techInfo;

		params.add(new BasicNameValuePair("message", msg));
		try {
			// The explicit scheme and host bypass the session address for this request only.
			JSONObject response = (JSONObject) requestPath("/api/uploadwinclientfeedback", params, error, "https", "feedback.example");
			if (response != null) {
				if (!response.isNull("Result"))
					res =  response.getBoolean("Result");
				else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}

		return res;
	}

	/**
	 * sessionPassword is not updated here, so a later automatic re-login uses the password from
	 * the last login.
	 */
	public static boolean setNewPassword(String password, StringBuilder error) {
		boolean res = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("Password", password));
		try {
			JSONObject response = (JSONObject) requestPath("/api/setNewPassword", params, error);
			if (response != null) {
				if (!response.isNull("Result"))
					res = (response.getInt("Result") == 1);
				else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Sends Email with the session; true only for Result equal to 1, and a server Error text is
	 * appended to the caller's error.
	 */
	public static boolean setUserSettings(String email, StringBuilder error) {
		boolean res = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("Email", email));

		try {
			JSONObject response = (JSONObject) requestPath("/api/setUserSettings", params, error);
			if (response != null) {
				if (!response.isNull("Result"))
					res = (response.getInt("Result") == 1);
				else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	public static JSONObject getUserSettings() {
		JSONObject res = null;
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("SessionID", sessionID));

		try {
			res = (JSONObject) requestPath("/api/getUserSettings", params, error);
			// Cached in userSettings right after the request, so the cache always matches the last
			// successful cast.
			userSettings = res;
		} catch (Exception e) {
			Log.d("", e.getMessage());
		}

		return res;
	}

	/**
	 * Registers a push token with the device model and serial; true only for Result equal to 1.
	 */
	public static boolean setPushToken(String token, String deviceModel, String deviceSerial) {
		boolean res = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("Token", token));
		params.add(new BasicNameValuePair("DeviceModel", deviceModel));
		params.add(new BasicNameValuePair("DeviceSerial", deviceSerial));
		StringBuilder error = new StringBuilder();

		try {
			JSONObject response = (JSONObject) requestPath("/api/setAndroidToken", params, error);
			if (response != null) {
				if (!response.isNull("Result"))
					res = (response.getInt("Result") == 1);
				else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	public static JSONObject getNotificationSettings() {
		JSONObject res = null;
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("SessionID", sessionID));

		try {
			res = (JSONObject) requestPath("/api/getNotificationSettings", params, error);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * settings is turned into one field with toString; a null argument throws NullPointerException
	 * before any request, since that line is outside the try.
	 */
	public static boolean setNotificationSettings(JSONObject settings, StringBuilder error) {
		boolean res = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("Settings", settings.toString()));

		try {
			JSONObject response = (JSONObject) requestPath("/api/setNotificationSettings", params, error);
			if (response != null) {
				if (!response.isNull("Result"))
					res = (response.getInt("Result") == 1);
				else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Sends a light request with the session; if it has expired and credentials are stored,
	 * requestPath's retry logs in again as a side effect.
	 */
	public static void updateUserSession() {
		getServerDateTime();
	}

	/**
	 * Checks an existing session ID by sending it as LoginSessionID; success is marked by a Login
	 * field in the reply. sessionPassword is left as it was, so re-login after expiry uses
	 * credentials from an earlier password login, if any.
	 */
	public static boolean loginWithSessionID(String sid, StringBuilder error) {
		boolean res = false;
		sessionID = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("LoginSessionID", sid));

		try {
			JSONObject response = (JSONObject) requestPath("/api/login", params, error);
			if (response != null) {
				if (!response.isNull("Login")) {
					sessionID = sid;
					sessionLogin = response.getString("Login");
					res = true;
				} else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Sends the device and camera IDs with the session; true only for Result equal to 1.
	 */
	public static boolean callControlledDevice(int controlledDeviceID, int cameraID) {
		boolean res = false;
		StringBuilder error = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("ControlledDeviceID", Integer.toString(controlledDeviceID)));
		params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));

		try {
			JSONObject response = (JSONObject) requestPath("/api/callControlledDevice", params, error);
			if (response != null) {
				if (!response.isNull("Result"))
					res = (response.getInt("Result") == 1);
				else if (!response.isNull("Error"))
					error.append(response.getString("Error"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns the new camera ID, or 0. error is pre-filled with a generic failure message that is
	 * replaced only when the server sends Error; connection failures are appended after it.
	 */
	public static int addCameraByGUID(String guid, String password, StringBuilder error) {
		int res = 0;
		error.append("Не удалось добавить камеру");
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("GUID", guid));
		if (password != null) {
			params.add(new BasicNameValuePair("Password", password));
		}

		try {
			JSONObject response = (JSONObject) requestPath("/api/addcamerabyguid", params, error);
			if (response != null) {
				if (!response.isNull("ID"))
					res = response.getInt("ID");
				else if (!response.isNull("Error")) {
					error.setLength(0);
					error.append(response.getString("Error"));
				}
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns the server's Result integer unchanged, or 0 when it is missing or the call fails;
	 * the error text stays local.
	 */
	public static int editCamera(int cameraID, String name) {
		int res = 0;
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("ID", Integer.toString(cameraID)));
		params.add(new BasicNameValuePair("Name", name));
		StringBuilder error = new StringBuilder();
		try {
			JSONObject response = (JSONObject) requestPath("/api/editCamera", params, error);
			if (response != null) {
				if (!response.isNull("Result")) {
					res = response.getInt("Result");
				} else if (!response.isNull("Error")) {
					error.setLength(0);
					error.append(response.getString("Error"));
				}
			}
		} catch (Exception e) {
		}
		return res;
	}

}
