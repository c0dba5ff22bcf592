/*
 * Builds Google Drive v3 and OAuth token requests and sends them through ApiClient, prefixing
 * every URL with googleBase(). The class keeps no state. Each Drive call takes the access token as
 * a plain string and sends it as a Bearer value, while requestAccessToken sends none and puts its
 * credentials in a form body. Failures reach the caller through the handler, and uploadFile can
 * also return null.
 */
package app.api;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppLog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

public class DriveFiles
{
	/**
	 * Sends a two-part multipart body: a JSON metadata part naming the file, its MIME type and a
	 * single parent folder id, followed by the file content itself.
	 */
	public RequestHandle uploadFile(String fileName, String mime, String parent,
	                      File content, String accessToken, JsonHttpResponseHandler apiHandler, Context context)
	{
		RequestParams params = new RequestParams();
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("name", fileName);
			data.put("mimeType", mime);
			JSONArray parents = new JSONArray();
			parents.put(parent);
			data.put("parents", parents);
			params.put("metadata", new ByteArrayInputStream(data.toString().getBytes()), "blob", "application/json");
			// Throws FileNotFoundException when content does not exist, which lands in the catch
			// below.
			params.put("file", content, mime, fileName);
		} catch(FileNotFoundException | JSONException e)
		{
			AppLog.error(DriveFiles.class.getName(), "uploadFile");
			// Status 0 with no headers or body marks a failure that happened before any request
			// was sent, and the null return means there is no handle to cancel.
			apiHandler.sendFailureMessage(0, null, null, e);
			return null;
		}
		
		
		// fields=id asks Drive to return only the new file's id.
		return ApiClient.postFormWithHeaders(googleBase() + "/upload/drive/v3/files?uploadType=multipart&fields=id",
				params, null, "Bearer "+ accessToken, apiHandler, context);
	}
	
	public RequestHandle createFolder(String folderName, String accessToken,
	                        JsonHttpResponseHandler apiHandler, Context context)
	{
		JSONObject data = new JSONObject();
		try
		{
			// This MIME type makes Drive create a folder rather than an empty file.
			data.put("mimeType", "application/vnd.google-apps.folder");
			data.put("name", folderName);
		}
		catch(JSONException ignore) { AppLog.error(DriveFiles.class.getName(), "createFolder"); }
		
		return ApiClient.postJsonWithAuth(googleBase() + "/drive/v3/files", data,
				"Bearer "+accessToken, apiHandler, context);
	}
	
	public RequestHandle findFolder(String folderName, String accessToken,
	                      JsonHttpResponseHandler apiHandler, Context context)
	{
		RequestParams params = new RequestParams();
		// Escape backslashes and quotes so the name cannot change the Drive query
		String escapedName = folderName == null ? null
				: folderName.replace("\\", "\\\\").replace("'", "\\'");
		// For the name Q3's notes the query ends in name = 'Q3\'s notes'; a null name is
		// concatenated as the text null.
		params.add("q", "mimeType='application/vnd.google-apps.folder' and name = '"+
				escapedName +"'");
		params.add("key", "YOUR_API_KEY");
		
		
		// Matches by exact name only, so the answer can list several folders or none.
		return ApiClient.getWithToken(googleBase() + "/drive/v3/files",
				params, "Bearer "+accessToken, apiHandler, context);
	}
	
	// Adds a permission (e.g. role reader for anyone with the link) to a Drive file
	public RequestHandle createPermission(String fileId, Map<String, Object> permission, String accessToken,
	                                      JsonHttpResponseHandler apiHandler, Context context)
	{
		// fileId is joined into the path as given, and the map's keys become the permission's JSON
		// fields.
		return ApiClient.postJsonWithAuth(googleBase() + "/drive/v3/files/" + fileId + "/permissions",
				new JSONObject(permission), "Bearer " + accessToken, apiHandler, context);
	}
	
	// Exchanges a Google sign-in server auth code for tokens; the answer carries access_token
	public RequestHandle requestAccessToken(String authCode, String clientId, String clientSecret,
	                                        JsonHttpResponseHandler apiHandler, Context context)
	{
		RequestParams params = new RequestParams();
		params.put("grant_type", "authorization_code");
		params.put("code", authCode);
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("redirect_uri", "");
		// No Bearer value is sent here, because the client id and secret travel in the form body.
		return ApiClient.postFormWithHeaders(googleBase() + "/oauth2/v4/token", params,
				null, null, apiHandler, context);
	}
	
	/**
	 * The Google API base (Drive and the OAuth token exchange). The system property
	 * pireminder.google.base points it at another server (a local stand-in).
	 */
	public static String googleBase()
	{
		// The property is read on every call, so a change applies to the next request; with it set
		// to a base B, createFolder posts to B followed by /drive/v3/files.
		return System.getProperty("pireminder.google.base", "https://www.googleapis.com");
	}
}
