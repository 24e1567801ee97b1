/*
 * Checked exception that keeps its own message and prints it to a shared log stream once one is
 * opened, otherwise to standard error.
 */
package com.lanmeVo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Exception
 */
public class lanmeVoException extends Exception {
	private static PrintStream ps;
	private String message;
	static final long serialVersionUID = 42L;

	/**
	 * exception 메세지를 로그 파일 또는 표준 에러에 출력한다.
	 */
	public void print(){
		if ( ps != null )
			ps.println(message);
		else
			System.err.println(message);
	}

	public lanmeVoException(){}

	public lanmeVoException(String msg){
		super();
		// The message is kept only in this field, since super() gets no message.
		message = new String(msg);
	}

	public static void openLogfile(String Logf){
		try {
			// The file is overwritten, and the stream is static, so it serves every instance.
			ps = new PrintStream(new FileOutputStream(Logf));
		}
		catch (FileNotFoundException fnfe) {
			System.err.println("Trace File Not found");
		}
	}

	public static void closeLogfile(){
		if ( ps != null )
			ps.close();
	}
}
