/*
 * Servlet whose constructor runs the SSO setup. It gets the shared ledata instance, calls init,
 * and prints either a timestamped completion line or err_msg. Each new servlet instance runs init
 * again on the same shared object.
 */
package com.api.lo;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;

/***************
 * 
 * 서블릿 생성 시 ledata 인스턴스를 초기화하고 그 결과를 출력한다.
 * 
 ***************/

public class legacy extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public legacy()
	{
		super();

		System.out.println("[" + getNowTime() + "] " + "PassNiApi Version 070116_m");
		System.out.println("[" + getNowTime() + "] " + "PassNiApi Massage: Starting PassNiApi ....");

		ledata ledatains = ledata.getInstance();
		// getInstance always returns an instance, so this branch is always taken.
		if (ledatains != null)
		{
			ledatains.init();

			if (ledatains.ledata_state() == 0)
			{
				System.out.println("[" + getNowTime() + "] " + "PassNiApi Massage: Start Complete!!");
			}
			else
			{
				System.out.println(ledatains.err_msg());
			}
		}
	}

	public String getNowTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");
		return sdf.format(new Date());
	}

}
