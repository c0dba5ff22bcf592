package app.api;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppLog;
import r8.l_2;
import r8.s_2;
import r8.t_2;

public class DriveFiles
{
	public s_2 uploadFile(String fileName, String mime, String parent,
	                      File content, String accessToken, l_2 apiHandler, Context context)
	{
		t_2 params = new t_2();
		
		try
		{
			JSONObject data = new JSONObject();
			data.put("name", fileName);
			data.put("mimeType", mime);
			// Drive v3 takes parents as an array, so the single parent id is wrapped in a
			// one-element array.
			JSONArray parents = new JSONArray();
			parents.put(parent);
			data.put("parents", parents);
			// The metadata part goes in before the file part because a Drive multipart upload
			// reads the JSON metadata first. getBytes() uses the platform charset, which is UTF-8
			// on Android.
			params.l("metadata", new ByteArrayInputStream(data.toString().getBytes()), "blob", "application/json");
			params.k("file", content, mime, fileName);
		} catch(FileNotFoundException | JSONException ignore) { }
		
		
		// fields=id limits the response body to the new file's id.
		return ApiClient.post("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id",
				params, null, "Bearer "+ accessToken, apiHandler, context);
	}
	
	public s_2 createFolder(String folderName, String accessToken,
	                        l_2 apiHandler, Context context)
	{
		JSONObject data = new JSONObject();
		try
		{
			// This mimeType makes Drive create a folder rather than an empty file.
			data.put("mimeType", "application/vnd.google-apps.folder");
			data.put("name", folderName);
		}
		catch(JSONException ignore) { AppLog.error(DriveFiles.class.getName(), "createFolder"); }
		
		return ApiClient.postJson("https://www.googleapis.com/drive/v3/files", data,
				"Bearer "+accessToken, apiHandler, context);
	}
	
	public s_2 findFolder(String folderName, String accessToken,
	                      l_2 apiHandler, Context context)
	{
		t_2 params = new t_2();
		// Escape backslashes and quotes so the name cannot change the Drive query
		String escapedName = folderName == null ? null
				: folderName.replace("\\", "\\\\").replace("'", "\\'");
		// Matches folders by exact name. A null name is concatenated as the literal text null.
		params.a("q", "mimeType='application/vnd.google-apps.folder' and name = '"+
				escapedName +"'");
		params.a("key", "YOUR_API_KEY");
		
		
		return ApiClient.get("https://www.googleapis.com/drive/v3/files",
				params, "Bearer "+accessToken, apiHandler, context);
	}
}
