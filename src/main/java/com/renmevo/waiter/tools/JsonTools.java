/*
 * Reads the "state" field of a server JSON reply and maps it to a result. stateJson returns true
 * only for "200". stateJson2 returns the code itself for 200, 403, 404 and 500, and "wrong" for
 * any other value or for text that fails to parse.
 */
package com.renmevo.waiter.tools;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTools {
	
	
	public static boolean stateJson(String json,Activity aty){
		boolean isOk = false;
	
		try {
			JSONObject all = new JSONObject(json);
			// Android's getString converts a number to text, so {"state":200} also gives "200". A
			// missing key throws and is caught below, which leaves the result false.
			String state = all.getString("state");
			
			if(state == null || state.length() <= 0){}
			else{
				if(state.equals("200")){
					
					isOk = true;
				}
				else if(state.equals("404")){
					
				}
				else if(state.equals("403")){
					
				}
				else if(state.equals("500")){
					
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return isOk;
	}
	
public static String stateJson2(String json,Activity aty){
		
		
		try {
			JSONObject all = new JSONObject(json);
			String state = all.getString("state");
			
			if(state == null || state.length() <= 0){
					return "wrong";
			}
			else{
				if(state.equals("200")){
					
					return "200";
				}
				else if(state.equals("404")){
					return "404";
				}
				else if(state.equals("403")){
					return "403";
				}
				else if(state.equals("500")){
					return "500";
				}
				else{
					return "wrong";
				}
			}
		}
		 catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only after a JSONException, such as malformed text or a missing state key.
		return "wrong";
	}
	
	
	
	public static void menuCateJson(String json){
		
		
		
	}

}
