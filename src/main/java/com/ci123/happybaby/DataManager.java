/*
 * Reads a .dat file from the app's files directory as JSON and returns the value at a
 * dot-separated key path, such as 5 for key a.b in {"a":{"b":5}}.
 */
package com.ci123.happybaby;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	
	public static Object load(String filename, String s_key){
		
		// The filename must have at least four characters, or substring throws.
		String name_ext = filename.substring(filename.length()-4, filename.length());
		
		if(!name_ext.equals(".dat")){
			
			System.out.println("filename is "+filename+", doesn't end with '.dat'");
			
			filename += ".dat"; 
		}
		
		int buf_len = 1024;
		byte[] buf = new byte[buf_len];
		int len;
		String app_path = "";
    
		app_path = Happybaby.s_instance.getFilesDir().getPath();
		
		try {

			File dataFile = new File(app_path, filename);
			
			FileInputStream in = new FileInputStream(dataFile);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			len = in.read(buf, 0, buf_len);
			while (len != -1) {
				
				out.write(buf, 0, len);
				len = in.read(buf, 0, buf_len);
			}
			
			buf = out.toByteArray();
			
			in.close();
		}
		catch (FileNotFoundException ex) {
			
			System.out.println("[ERROR] file: " + filename + " not found under data^2 /files folder.");
			ex.printStackTrace();
		} catch (IOException ex) {
			
			ex.printStackTrace();
		}
		
		String[] keyList = s_key.split("\\.");
		int len_keyList = keyList.length;
		
		// An empty key splits to one empty string, so the whole JSONObject is returned.
		if(keyList[0].equals("")){
			
			len_keyList = 0;
		}
	
		String data = new String(buf);
		Object ret;
		
		try {
			
			JSONObject jsonData = new JSONObject(data);
			ret = jsonData;
			
			for(int i = 0; i < len_keyList; ++i){
				
				// Every segment but the last must reach a nested object, or the cast throws
				// ClassCastException, which is not caught.
				ret = ((JSONObject) ret).get(keyList[i]);
			}
		}
		catch (JSONException e1) {
			
			// Unparsable text or a missing key returns an empty string instead of throwing.
			return "";
		}
	
		System.out.println("data is " + data);
		return ret;
	}
}
