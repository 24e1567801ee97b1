/*
 * Reads a text file whose path comes from the JNDI environment entry and returns its whole
 * contents as one string without the final newline.
 */
package com.api.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.naming.Context;
import javax.naming.InitialContext;

public class FileUtil {
	public static String fileToString() {
		try{
			Context initCtx = new InitialContext();
			String p_filename =(String)initCtx.lookup("java:comp/env/sso_pas_svr");
			String line = null;        
			FileInputStream fis = new FileInputStream(p_filename);
			BufferedReader  br = new BufferedReader(new InputStreamReader(fis));
			StringBuffer sb = new StringBuffer("");
			// Each line gets a newline appended, so "ab" and "cd" become "ab\ncd\n" and the trim
			// below yields "ab\ncd".
			while(((line = br.readLine()) != null)){ 
				sb.append(line + "\n");
			} 
			fis.close();
			byte[] passStr = sb.toString().getBytes();
			byte[] realPass = null;
			if(passStr[passStr.length-1]=='\n'){
				realPass = new byte[passStr.length-1];
				System.arraycopy(passStr, 0, realPass, 0, realPass.length);
			}else{
				realPass = new byte[passStr.length];
				System.arraycopy(passStr, 0, realPass, 0, realPass.length);
			}
			return  new String(realPass);
		}catch(Exception e){
			System.out.println(e);
			return "nothing!!!";
		}
	}
}
