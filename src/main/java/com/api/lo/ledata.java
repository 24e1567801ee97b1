/*
 * Holds shared SSO settings read from JNDI environment entries, plus tables of PasswdbasedSNI
 * modules keyed by app id. getInstance hands out one lazily created shared instance. init first
 * runs loadJni as a round trip through the native module, then looks up each entry in a fixed
 * order, building one module per comma-separated legc_id. It records the outcome as a numeric
 * state that err_msg turns into a message. getPasswdbased uses the preloaded table when the server
 * equals sso_url, and otherwise creates and caches a module in a second table on first request.
 */
package com.api.lo;

import com.api.util.FileUtil;
import com.api.util.webUtil;
import com.lanmeVo.PasswdbasedSNI;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

/********************************************************************************
 * 환경 설정 및 설정 값을 이용하여 패스워드 기반 암/복호화 모듈 설정 값은 web.xml에서 설정한다
 * init시 sso_url 값을 sso server의 url로 인식하고, sso_url과 다른 서버 ip로 요청되면
 * 별도의 암/복호화 인스턴스를 생성하여 사용한다
 * 
 * 이것을 처리하는 method는 sso_url , setMultiPasswdbased
 ********************************************************************************
 */

public class ledata
{
	/**
	 * Compared by exact string equality with svr_ip in getPasswdbased, so the two must be written
	 * the same way to reuse the preloaded modules.
	 */
	private String 	sso_url 	= "";
	private String 	sso_port 	= "";
	private String 	ltnr_url 	= "";
	private String 	legc_id 	= "";
	private String 	link_page 	= "";
	private String 	ses_name1 	= "";
	private String 	ses_name2 	= "";
	private String 	ses_name3 	= "";
	private String 	ses_name4 	= "";
	private String 	ses_name5 	= "";
	/**
	 * -1 means init has not finished, 0 success, 1 to 10 the first missing entry in lookup order
	 * (sso_url is 1, ses_name5 is 10), 11 any other lookup failure and 12 a native module failure.
	 */
	private int 	ledata_state = -1;
	/**
	 * passwdbased is filled by init from legc_id; multiPasswdbased is filled on demand and is
	 * keyed only by app id, not by server, so the first server to request an app id decides which
	 * module later requests for that id get.
	 */
	private Hashtable passwdbased 		= null;
	private Hashtable multiPasswdbased  = null;
	private static ledata ledatains 	= null;

	public ledata()
	{
		// passwdbased is null on every new instance, so both tables are always created here.
		if (passwdbased == null)
		{
			passwdbased 	 = new Hashtable();
			multiPasswdbased = new Hashtable();
		}
	}

	/**
	 * Synchronized so that two threads making the first call at once cannot each create an
	 * instance.
	 */
	public synchronized static ledata getInstance()
	{
		if (ledatains == null)
		{
			ledatains = new ledata();
		}

		return ledatains;
	}

	public void init()
	{
		// When the native round trip fails, no lookups run, state becomes 12 and every setting
		// keeps its previous value.
		if (!loadJni())
			ledata_state = 12;
		else
		{
			// Updated before each lookup so the NameNotFoundException handler can tell which entry
			// was missing.
			String checkName = "";

			try
			{
				Context initCtx = new InitialContext();

				checkName = "sso_url";
				System.out.println(	"checkName.................." + checkName);
				sso_url = webUtil.NVL((String) initCtx.lookup("java:comp/env/sso_url"));
				// web.xml에 값이 비어 있으면 FileUtil에서 읽어온다
				if (sso_url.equals(""))
					sso_url = FileUtil.fileToString();
				
				System.out.println(	"sso_url............." + sso_url);

				checkName = "sso_port";
				sso_port = webUtil.NVL((String) initCtx.lookup("java:comp/env/sso_port"));
				System.out.println(	"sso_port............." + sso_port);

				checkName = "ltnr_url";
				ltnr_url = webUtil.NVL((String) initCtx.lookup("java:comp/env/ltnr_url"));
				System.out.println(	"ltnr_url............." + ltnr_url);

				checkName = "legc_id";
				legc_id = webUtil.NVL((String) initCtx.lookup("java:comp/env/legc_id"));
				System.out.println(	"legc_id............." + legc_id);
				// Must run after legc_id is read; it builds one module per comma-separated id, and sets
				// state 12 if that fails.
				ledata_state = -1;
				setPasswdbased(legc_id);

				checkName = "link_page";
				link_page = webUtil.NVL((String) initCtx.lookup("java:comp/env/link_page"));
				System.out.println(	"link_page............." + link_page);

				checkName = "ses_name1";
				ses_name1 = webUtil.NVL((String) initCtx.lookup("java:comp/env/ses_name1"));
				System.out.println(	"ses_name1............." + ses_name1);

				checkName = "ses_name2";
				ses_name2 = webUtil.NVL((String) initCtx.lookup("java:comp/env/ses_name2"));
				System.out.println(	"ses_name2............." + ses_name2);

				checkName = "ses_name3";
				ses_name3 = webUtil.NVL((String) initCtx.lookup("java:comp/env/ses_name3"));
				System.out.println(	"ses_name3............." + ses_name3);

				checkName = "ses_name4";
				ses_name4 = webUtil.NVL((String) initCtx.lookup("java:comp/env/ses_name4"));
				System.out.println(	"ses_name4............." + ses_name4);

				checkName = "ses_name5";
				ses_name5 = webUtil.NVL((String) initCtx.lookup("java:comp/env/ses_name5"));
				System.out.println(	"ses_name5............." + ses_name5);

				// Reached only when every lookup succeeds, because any exception skips the rest of
				// the lookups; a failed setPasswdbased keeps its state 12.
				if (ledata_state != 12)
					ledata_state = 0;
			}
			catch (NameNotFoundException ne)
			{
				if (checkName.equals("sso_url"))
				{
					System.out.println("sso_url 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 1;
				}
				else if (checkName.equals("sso_port"))
				{
					System.out.println("sso_port 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 2;
				}
				else if (checkName.equals("ltnr_url"))
				{
					System.out.println("ltnr_url 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 3;
				}
				else if (checkName.equals("legc_id"))
				{
					System.out.println("legc_id 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 4;
				}
				else if (checkName.equals("link_page"))
				{
					System.out.println("link_page 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 5;
				}
				else if (checkName.equals("ses_name1"))
				{
					System.out.println("ses_name1 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 6;
				}
				else if (checkName.equals("ses_name2"))
				{
					System.out.println("ses_name2 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 7;
				}
				else if (checkName.equals("ses_name3"))
				{
					System.out.println("ses_name3 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 8;
				}
				else if (checkName.equals("ses_name4"))
				{
					System.out.println("ses_name4 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 9;
				}
				else if (checkName.equals("ses_name5"))
				{
					System.out.println("ses_name5 항목이 없습니다."); 
					System.out.println(	checkName + "명을 검색하는데 실패했습니다."); 
					System.out.println(	"web.xml의 SSO 셋팅상태를 확인해주세요.");
					ledata_state = 10;
				}
			}
			catch (Exception e)
			{
				ledata_state = 11;
				System.out.println(e.toString());
			}
		}
		
	}

	/***************************************************************************
	 * 패스워드 기반 암/복호화 모듈 생성(필요한 만큼 생성)
	 * 
	 * @param app_ids
	 *            (app id의 갯수는 파라미터에 사용된 comma 갯수에 의해 결정)
	 **************************************************************************/

	private void setPasswdbased(String app_ids)
	{
		// StringTokenizer skips empty tokens, so "a,,b" yields two modules, a and b, and an empty
		// legc_id yields none without setting state 12. A repeated id replaces the earlier module.
		// If one init throws, the modules built before it stay in the table.
		try
		{
			String token[] = null;
			StringTokenizer st = new StringTokenizer(app_ids, ",");
			int cntToken = st.countTokens();

			token = new String[cntToken];

			int cnt = 0;
			while (st.hasMoreTokens())
			{
				token[cnt] = st.nextToken();

				System.out.println(token[cnt]);

				PasswdbasedSNI passwdbasedsni = new PasswdbasedSNI();
				passwdbasedsni.init(token[cnt]);
				passwdbased.put(token[cnt], passwdbasedsni);

				// After the loop legc_id holds only the last id, so for "a,b" the legc_id()
				// accessor returns "b".
				legc_id = token[cnt];
				cnt++;
			}
		}
		catch (Exception e)
		{
			ledata_state = 12;
			System.out.println(e);
		}
	}

	/***************************************************************************
	 * 서버 인스턴스가 모두 다른 경우를 위한 multi 서버 처리를 위한 함수
	 **************************************************************************/

	private void setMultiPasswdbased(String svr_ip, String app_id)
	{
		try
		{
			// On failure nothing is stored, so the caller in getPasswdbased gets null back from
			// the table.
			PasswdbasedSNI passwdbasedsni = new PasswdbasedSNI();
			passwdbasedsni.init(svr_ip, app_id);
			multiPasswdbased.put(app_id, passwdbasedsni);
			System.out.println("[setMultiPasswdbased][" + svr_ip + "][" + app_id + "]");

		}
		catch (Exception e)
		{
			ledata_state = 12;
			System.out.println(e);
		}

	}

	/***************************************************************************
	 * 패스워드 기반 암/복호화 모듈 리턴
	 **************************************************************************/

	public synchronized PasswdbasedSNI getPasswdbased(String app_id)
	{
		// Returns null for an id that was not in legc_id at init.
		return (PasswdbasedSNI) passwdbased.get(app_id);
	}

	/***************************************************************************
	 * svr_ip와 sso_url이 같으면 기존 모듈을 사용하고, 다르면 새로운 인스턴스를 생성하여
	 * multiPasswdbased 해쉬테이블에 저장해 사용한다
	 **************************************************************************/

	public synchronized PasswdbasedSNI getPasswdbased(String svr_ip, String app_id)
	{
		// A null svr_ip throws NullPointerException here.
		if (svr_ip.equals(sso_url))
		{
			return (PasswdbasedSNI) passwdbased.get(app_id);
		}
		else
		{
			if (multiPasswdbased.containsKey(app_id))
			{
				return (PasswdbasedSNI) multiPasswdbased.get(app_id);
			}
			else
			{
				setMultiPasswdbased(svr_ip, app_id); // multiPasswdbased 에 저장시킨다
				return (PasswdbasedSNI) multiPasswdbased.get(app_id);
			}
		}
	}

	/***************************************************************************
	 * LanmeVo JNI 정상 로딩
	 **************************************************************************/

	public boolean loadJni()
	{
		// The check requires only that init, enc and dec complete without throwing; the decrypted
		// text is printed, not compared with the input. Errors other than UnsatisfiedLinkError are
		// not caught and propagate out of init.
		boolean isLoaded = false;

		{
			try
			{
				System.out.println("JNI Load test Start .........");

				String testOrgData = "1234567890";
				String testEncData = "";
				String testDecData = "";

				PasswdbasedSNI passwdbasedsni = new PasswdbasedSNI();
				passwdbasedsni.init("test1", "test2");

				System.out.println("JNI init Start .........");

				System.out.println("input value is " + testOrgData);
				// The bytes are turned into a String using the platform charset and turned back
				// with getBytes before dec, so the round trip depends on those bytes surviving
				// that conversion.
				testEncData = new String(passwdbasedsni.enc(testOrgData));
				System.out.println("ENC value is " + testEncData);

				testDecData = passwdbasedsni.dec(testEncData.getBytes());

				System.out.println("DEC value is " + testDecData);

				System.out.println("JNI Load test END .........");
				isLoaded = true;
			}
			catch (UnsatisfiedLinkError ex)
			{
				System.out.println("loadJni() " + ex.toString());
			}
			catch (Exception e)
			{
				System.out.println("loadJni() " + e.toString());
			}
		}

		return isLoaded;
	}

	/**
	 * The accessors return the values from the last init or setter call; before init they return
	 * empty strings.
	 */
	public String sso_url()
	{
		return sso_url;
	}

	public String sso_port()
	{
		return sso_port;
	}

	public String ltnr_url()
	{
		return ltnr_url;
	}

	public String legc_id()
	{
		return legc_id;
	}

	public String link_page()
	{
		return link_page;
	}

	public String ses_name1()
	{
		return ses_name1;
	}

	public String ses_name2()
	{
		return ses_name2;
	}

	public String ses_name3()
	{
		return ses_name3;
	}

	public String ses_name4()
	{
		return ses_name4;
	}

	public String ses_name5()
	{
		return ses_name5;
	}

	public int ledata_state()
	{
		return ledata_state;
	}

	/**
	 * The setters change values without re-running init; changing sso_url changes which server
	 * addresses reuse the preloaded table, and changing legc_id leaves passwdbased as it was.
	 */
	public void sso_url(String value)
	{
		sso_url = value;
	}

	public void sso_port(String value)
	{
		sso_port = value;
	}

	public void ltnr_url(String value)
	{
		ltnr_url = value;
	}

	public void legc_id(String value)
	{
		legc_id = value;
	}

	public void link_page(String value)
	{
		link_page = value;
	}

	public void ses_name1(String value)
	{
		ses_name1 = value;
	}

	public void ses_name2(String value)
	{
		ses_name2 = value;
	}

	public void ses_name3(String value)
	{
		ses_name3 = value;
	}

	public void ses_name4(String value)
	{
		ses_name4 = value;
	}

	public void ses_name5(String value)
	{
		ses_name5 = value;
	}

	/***************************************************************************
	 * ledata_state의 상태값에 따른 상세한 에러 메시지를 출력한다.
	 **************************************************************************/

	public String err_msg()
	{
		// State 0 and any code not listed return an empty string, so an empty message together
		// with state 0 means success.
		int state = this.ledata_state;
		String msg = "";

		if (state == -1)
		{
			msg = "init 함수가 수행되지 않았습니다.";
		}
		else if (state == 1)
		{
			msg = "web.xml 파일에서 sso_url 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 2)
		{
			msg = "web.xml 파일에서 sso_port 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 3)
		{
			msg = "web.xml 파일에서 ltnr_url 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 4)
		{
			msg = "web.xml 파일에서 legc_id 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 5)
		{
			msg = "web.xml 파일에서 link_page 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 6)
		{
			msg = "web.xml 파일에서 ses_name1 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 7)
		{
			msg = "web.xml 파일에서 ses_name2 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 8)
		{
			msg = "web.xml 파일에서 ses_name3 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 9)
		{
			msg = "web.xml 파일에서 ses_name4 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 10)
		{
			msg = "web.xml 파일에서 ses_name5 명을 검색하는데 실패 하였습니다.";
		}
		else if (state == 11)
		{
			msg = "init 함수 수행에 실패 하였습니다.";
		}
		else if (state == 12)
		{
			msg = "암복화화 모듈 생성에 실패 하였습니다.";
		}
		else
		{
			msg = "";
		}

		return msg;
	}

}
