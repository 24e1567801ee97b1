/*
 * Sends an HTTP POST to the given URL, with that same URL string as the body, and keeps the last
 * line of the reply, reading at most ten lines. The result is stored in the public field
 * UserMasterKey and also returned, so the value lasts across calls on one instance. On any error a
 * message is printed and whatever the field holds at that point is returned.
 */
package com.api.lo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/*******************************************************************************
 * 서버에 POST로 접속하여 응답 데이터를 읽어오는 클래스
 *
 ******************************************************************************/
public class SSOSvrConnector
{

	/**
	 * Holds the last line read by getSvrConnection; it is not cleared between calls, so a failed
	 * call can return the previous call's value.
	 */
	public String			UserMasterKey	= "";

	public SSOSvrConnector()
	{
	}

	/***************************************************************************
	 * legacy 서버 접속 함수
	 **************************************************************************/

	public String getSvrConnection(String ssoserver_url)
	{
		String inputLine = "";
		int cntR = 0; // 읽어들인 데이터 line 수

		try
		{
			URL url = new URL(ssoserver_url);
			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			huc.setDoInput(true);
			huc.setDoOutput(true);
			// 요청방식
			huc.setRequestMethod("POST");
			// 데이터전송
			PrintWriter out = new PrintWriter(huc.getOutputStream());
			// println adds a line separator after the URL, so the server receives the URL text
			// followed by a newline.
			out.println(ssoserver_url);
			out.close();

			// 결과받기
			InputStream in = huc.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			while (((inputLine = br.readLine()) != null))
			{
				UserMasterKey = inputLine;

				cntR += 1; //읽은라인 카운트

				// Each line overwrites UserMasterKey, so with a reply of three lines the third is
				// kept, and with fifteen lines the tenth is kept and the rest is left unread.
				if (cntR == 10) // 최대 10라인까지 읽어들인다
					break;
			}
			in.close();
		}
		catch (IOException iex)
		{
			System.out.println("SSOSvrConnector: IOException  =" + iex.getMessage());
		}
		catch (Exception ex)
		{
			System.out.println("SSOSvrConnector: Exception  =" + ex.getMessage());
		}
		return UserMasterKey;
	}

}
