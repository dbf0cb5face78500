/*
 * Stores login and app settings as strings in private preference files. Each save opens its file,
 * puts one key and commits; each getter opens the same file and reads that key. A save and its
 * getter must use the same file name and key, or the stored value is not found.
 */
package com.renmevo.waiter.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each value is stored as a string in SharedPreferences opened with MODE_PRIVATE. Token,
 * waiter id, shop id, shop name and waiter name share the "userInfo" file. Every other value has
 * its own file named like its key. Getters return null when nothing was saved, except getUsername,
 * getVersion, getPhone and getWeb, which return an empty string.
 */
public class SharedTools {
	
	//保存token
	public static void saveToken(String token,Context context){
		
		SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
		SharedPreferences.Editor ed = sp.edit();   
		// Passing null to putString removes the key, so saving a null token makes getToken return
		// null again.
		ed.putString("token", token); 
		// commit writes to storage synchronously on the calling thread and returns whether the
		// write succeeded; that boolean is not checked here.
		ed.commit();
		
	}
	
	//获取token
		public static String getToken(Context context){
			
			SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
			// The null default lets callers tell "never saved" from a saved value.
			String token = sp.getString("token", null);   
			return token;
			
		}
		
		
		
		
		//保存waiter_id
		public static void saveWaiterId(String waiter_id,Context context){
			
			// Writes to the same userInfo file as the token; only the key differs, so keys within
			// that file must stay distinct.
			SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
			SharedPreferences.Editor ed = sp.edit();   
			ed.putString("waiter_id", waiter_id); 
			ed.commit();
			
		}
		
		//获取waiter_id
			public static String getWaiterId(Context context){
				
				SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
				// Returns null until saveWaiterId has stored a value.
				String waiter_id = sp.getString("waiter_id", null);   
				return waiter_id;
				
			}
			
			//保存shop_id
			public static void saveShopId(String shop_id,Context context){
				
				// Also kept in userInfo, under the key shop_id.
				SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
				SharedPreferences.Editor ed = sp.edit();   
				ed.putString("shop_id", shop_id); 
				ed.commit();
				
			}
			
			//获取shopid
				public static String getShopId(Context context){
					
					// Returns null until saveShopId has stored a value.
					SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
					String shop_id = sp.getString("shop_id", null);   
					return shop_id;
					
				}
				
				
				//保存shop_name
				public static void saveShopName(String shop_name,Context context){
					
					// Also kept in userInfo, under the key shop_name.
					SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
					SharedPreferences.Editor ed = sp.edit();   
					ed.putString("shop_name", shop_name); 
					ed.commit();
					
				}
				
				//获取shopname
					public static String getShopName(Context context){
						
						// Returns null until saveShopName has stored a value.
						SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
						String shop_name = sp.getString("shop_name", null);   
						return shop_name;
						
					}
					
					//保存waiter name
					public static void saveWaiterName(String name,Context context){
						
						SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
						SharedPreferences.Editor ed = sp.edit();   
						// The waiter name is stored under the key "name", not "waiter_name";
						// getWaiterName reads that same key, so the two must change together.
						ed.putString("name", name); 
						ed.commit();
						
					}
					
					//获取waitername
						public static String getWaiterName(Context context){
							
							SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);   
							// Reads the "name" key that saveWaiterName writes.
							String name = sp.getString("name", null);   
							return name;
							
						}
						
						
	
		
		
		//保存username
		public static void saveUsername(String username,Context context){
			
			// Kept in its own file named "username", apart from the userInfo file.
			SharedPreferences sp = context.getSharedPreferences("username", Context.MODE_PRIVATE);   
			SharedPreferences.Editor ed = sp.edit();   
			ed.putString("username", username); 
			ed.commit();
			
		}

		
		public static String getUsername(Context context){
					
					SharedPreferences sp = context.getSharedPreferences("username", Context.MODE_PRIVATE);   
					// Callers get an empty string rather than null when nothing is stored.
					String username = sp.getString("username", "");   
					return username;
					
					
				}
	
	//保存password
		public static void savePassword(String password,Context context){
			
			// Kept in its own file named "password".
			SharedPreferences sp = context.getSharedPreferences("password", Context.MODE_PRIVATE);   
			SharedPreferences.Editor ed = sp.edit();   
			ed.putString("password", password); 
			ed.commit();
			
		}
		
		//获取password
			public static String getPassword(Context context){
				
				SharedPreferences sp = context.getSharedPreferences("password", Context.MODE_PRIVATE);   
				// Returns null until savePassword has stored a value.
				String password = sp.getString("password", null);   
				return password;
				
			}
			
			
			//保存用户info状态
				public static void saveInfoStatus(String state,Context context){
					
					// Writes file and key "status"; saveInfoState, despite the similar name, uses
					// "infoState", so the two values never overwrite each other.
					SharedPreferences sp = context.getSharedPreferences("status", Context.MODE_PRIVATE);   
					SharedPreferences.Editor ed = sp.edit();   
					ed.putString("status", state); 
					ed.commit();
					
				}
				
				//获取用户info状态
					public static String getInfoStatus(Context context){
						
						SharedPreferences sp = context.getSharedPreferences("status", Context.MODE_PRIVATE);   
						// Reads the value written by saveInfoStatus, not saveInfoState.
						String status = sp.getString("status", null);   
						return status;
						
					}
					
					

					//保存用户info身份状态
					public static void saveInfoState(String state,Context context){
						
						// Writes file and key "infoState", separate from the "status" value.
						SharedPreferences sp = context.getSharedPreferences("infoState", Context.MODE_PRIVATE);   
						SharedPreferences.Editor ed = sp.edit();   
						ed.putString("infoState", state); 
						ed.commit();
						
					}
					
					//获取用户info身份状态
						public static String getInfoState(Context context){
							
							SharedPreferences sp = context.getSharedPreferences("infoState", Context.MODE_PRIVATE);   
							// Reads the value written by saveInfoState, with null when none is
							// stored.
							String infoState = sp.getString("infoState", null);   
							return infoState;
							
						}
						
						 
						//保存当前版本
						public static void saveVersion(String version,Context context){
							
							// Kept in its own file named "version".
							SharedPreferences sp = context.getSharedPreferences("version", Context.MODE_PRIVATE);   
							SharedPreferences.Editor ed = sp.edit();   
							ed.putString("version", version); 
							ed.commit();
							
						}
						
						//获取当前版本
							public static String getVersion(Context context){
								
								SharedPreferences sp = context.getSharedPreferences("version", Context.MODE_PRIVATE);   
								// Returns an empty string when no version has been saved.
								String version = sp.getString("version", "");   
								return version;
								
								
							}
							 
							

//保存phone
						public static void savePhone(String phone,Context context){
							
							// Kept in its own file named "phone".
							SharedPreferences sp = context.getSharedPreferences("phone", Context.MODE_PRIVATE);   
							SharedPreferences.Editor ed = sp.edit();   
							ed.putString("phone", phone); 
							ed.commit();
							
						}
							
						
					public static String getPhone(Context context){
								
								SharedPreferences sp = context.getSharedPreferences("phone", Context.MODE_PRIVATE);   
								// Returns an empty string when no phone has been saved.
								String phone = sp.getString("phone", "");   
								return phone;
								
								
							}
									 
					

									//保存web
									public static void saveWeb(String web,Context context){
										
										// Kept in its own file named "web".
										SharedPreferences sp = context.getSharedPreferences("web", Context.MODE_PRIVATE);   
										SharedPreferences.Editor ed = sp.edit();   
										ed.putString("web", web); 
										ed.commit();
										
									}
									 
									
								public static String getWeb(Context context){
												
												SharedPreferences sp = context.getSharedPreferences("web", Context.MODE_PRIVATE);   
												// Returns an empty string when nothing has been
												// saved.
												String web = sp.getString("web", "");   
												return web;
												
												
											}
									
}
