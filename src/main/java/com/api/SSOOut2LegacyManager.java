/*
 * Runs a two-request single sign-on hand-off into a legacy web app. The first request, whose
 * session has no LOGINSTATE, stores the SSO parameters in the session and answers with a page
 * whose script fills hidden field q from an embedded browser object and a fresh time stamp, then
 * posts back to the same URL. The second request reads those values back, drops the old session,
 * decrypts the master key and the client id through the configured password-based object, and
 * accepts q only if it equals the Base64 HMAC of the derived address plus the stored time stamp.
 * On success the argv values are decrypted into a new session under configured names and the
 * browser is redirected to the link page; each failure instead gets a page that alerts a message
 * and closes the window.
 */
package com.api;

import com.api.lo.ledata;
import com.api.util.webUtil;
import com.lanmeVo.MasterkeybasedSNI;
import com.lanmeVo.PasswdbasedSNI;
import com.lanmeVo.crypt.jni.CPassNiCryptoJNI;
import com.lanmeVo.masterKey;
import com.lanmeVo.lanmeVoException;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SSOOut2LegacyManager extends HttpServlet {

	private static final long serialVersionUID = -100616360938127865L;
	/**
	 * Session attribute names for argv1 to argv5 by index; setLegacySSOInfo fills them from
	 * configuration at the start of every second-stage request, before the argv loop reads them.
	 */
	private String[] sess_name = { "", "", "", "", "" };// 세션명
	/**
	 * Configuration holder obtained once per servlet instance; doPost checks its load state, and
	 * both the key decryption and getMacAddress ask it for the password-based object keyed by
	 * server address and app id.
	 */
	private ledata ledatains = ledata.getInstance();

	/**
	 * GET is handled exactly like POST, so the first-stage link may arrive either way.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
	

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Set before any getParameter call, since parameters are decoded with the encoding in
		// effect when they are first read.
		request.setCharacterEncoding("EUC-KR");
		response.setContentType("text/html; charset=EUC-KR");
		// PrintWriter EUC-KR 사용
		PrintWriter out = response.getWriter();
		//session에 LOGINSTATE 가 있는지 확인한다.
		HttpSession SSOsession = request.getSession();

		// The stage is decided only by LOGINSTATE, which sendCheckMacAddress sets to "Y"; an
		// absent or empty value means the first stage.
		boolean isfirst = false;
		//session에 LOGINSTATE 가 없거나 값이 없으면 새로운 접속으로 간주한다.
		
		if (SSOsession == null || SSOsession.getAttribute("LOGINSTATE") == null
		        || SSOsession.getAttribute("LOGINSTATE").equals("")) {
		    isfirst = true;
		} else {
		    isfirst = false;
		}
		
		//연계 설정 정보 로딩 상태
		if (ledatains.ledata_state() != 0) {
		    ledatains.init();
		}
		//연계 설정 정보 로딩 상태가 옳지 않은경우
		if (ledatains.ledata_state() != 0) {
		    sendMsgNclose(out, ledatains.err_msg(), isfirst, SSOsession);
		    return;
		}
		
		if (isfirst) {
			// argv1 to argv5 are stored as given, empty when missing; they stay encrypted until
			// the second stage decrypts them with the master key.
			String argv[] = new String[5];
			for (int p = 0; p < argv.length; p++) {
				argv[p] = webUtil.NVL(request.getParameter("argv" + (p + 1)));
			}
			SSOsession.setAttribute("argv", argv);
			// 구분 코드 추출
			String sigunCode = webUtil.NVL(request.getParameter("sso_loc_gov_cd"));
			SSOsession.setAttribute("sso_loc_gov_cd", sigunCode);
			// mac 주소 확인 하기 위한 sso user id 추출
			String cltid = webUtil.NVL(request.getParameter("cltid"));
			// cltid and SSOMasterKey have no fallback, because without them neither the key nor
			// the address can be derived later.
			if (cltid.equals("")) {
			    sendMsgNclose(out, "cltid is null!!", isfirst, SSOsession);
				return;
			}
			SSOsession.setAttribute("cltid", cltid);

			// mac 주소 데이터 복호화에 필요한 master 키
			String mkMsg = webUtil.NVL(request.getParameter("SSOMasterKey"));
			if (mkMsg.equals("")) {
			    sendMsgNclose(out, "SSOMasterKey is null!!", isfirst, SSOsession);
				return;
			}
			SSOsession.setAttribute("mkMsg", mkMsg);

			// 어플리케이션 아이디
			String app_id = webUtil.NVL(request.getParameter("app_id"));
			// app_id, link_page and svr_ip fall back to configuration when the request gives none;
			// only an empty fallback ends the request.
			if (app_id == null || app_id.equals("")) {
				app_id = webUtil.NVL(ledatains.legc_id());
				if (app_id.equals("")) {
				    sendMsgNclose(out, "app_id is null!!", isfirst, SSOsession);
					return;
				}
			}
			SSOsession.setAttribute("app_id", app_id);

			// 패스니 link page
			String link_page = webUtil.NVL(request.getParameter("link_page"));
			// A link_page that isLocalUrl rejects is treated like a missing one and replaced by
			// the configured page.
			if (link_page == null || link_page.equals("") || !SSOLegacyManager.isLocalUrl(request, link_page)) {
				link_page = webUtil.NVL(ledatains.link_page());
				if (link_page.equals("")) {
				    sendMsgNclose(out, "link_page is null!!", isfirst, SSOsession);
					return;
				}
			}
			SSOsession.setAttribute("link_page", link_page);

			// 인증 서버 ip
			String svr_ip = webUtil.NVL(request.getParameter("svr_ip"));
			if (svr_ip == null || svr_ip.equals("")) {
				svr_ip = webUtil.NVL(ledatains.sso_url());
				if (svr_ip.equals("")) {
				    sendMsgNclose(out, "svr_ip is null!!", isfirst, SSOsession);
					return;
				}
			}
			SSOsession.setAttribute("svr_ip", svr_ip);

			// 캐릭터셋 - 기본 EUC-KR
			String char_set = webUtil.NVL(request.getParameter("char_set"));
			// char_set is later used to turn decrypted argv bytes into strings, so it defaults to
			// EUC-KR.
			if (char_set == null || char_set.equals("")) {
				char_set = "EUC-KR";
			}
			SSOsession.setAttribute("char_set", char_set);

			// Ends the first stage: the response is the auto-submitting page, and the session now
			// also carries LOGINSTATE and time_stamp.
			sendCheckMacAddress(request,out,SSOsession);
			return;
		} else {// 클라이언트가 서버로 Mac 주소 정보로 로그인을 시도 함
			//레거시 SSO를 위한 세션명 설정
			setLegacySSOInfo();
			
			// Values saved in the first stage; time_stamp is the one that was sent to the client
			// script, so q can only match for the page this session produced.
			String argv[] = (String[]) SSOsession.getAttribute("argv");
			String cltid = (String) SSOsession.getAttribute("cltid");
			String mkMsg = (String) SSOsession.getAttribute("mkMsg");
			String app_id = (String) SSOsession.getAttribute("app_id");
			String link_page = (String) SSOsession.getAttribute("link_page");
			String char_set = (String) SSOsession.getAttribute("char_set");
			String time_stamp = (String) SSOsession.getAttribute("time_stamp");
			String svr_ip = (String) SSOsession.getAttribute("svr_ip");
			String sigunCode = (String) SSOsession.getAttribute("sso_loc_gov_cd");
			// 인코딩 되어 있는 Mac 주소
			String client_macaddress = webUtil.NVL(request.getParameter("q"));
			// The session is discarded before any check, so a failed attempt can't reuse this
			// state; from here on sendMsgNclose gets isfirst false and does not invalidate it
			// again.
			SSOsession.invalidate();
			String strMkey = "";
			
			PasswdbasedSNI passwdbasedsni = null;
			try {
				System.out.println("app_id = " + app_id);
				
				passwdbasedsni = ledatains.getPasswdbased(svr_ip, app_id);
				// The master key arrives encrypted in SSOMasterKey; a missing password-based
				// object and an empty decryption result both end the request.
				strMkey = passwdbasedsni == null ? "" : passwdbasedsni.dec(mkMsg.getBytes());
				if (strMkey.equals("")) {
				    sendMsgNclose(out, "failed to read master key data!!", isfirst, SSOsession);
					return;
				}
			} catch (lanmeVoException me) {
				sendMsgNclose(out, "failed to read master key data!!", isfirst, SSOsession);
				return;
			}

			try {

				masterKey mKey = new masterKey();
				mKey.set(strMkey);

				// This key, read from the master key object, is the HMAC key checkMacAddress uses.
				byte[] bMac_key = mKey.getReadMKey();
				/*****************************************************************************************************
				 * 1. client Mac 주소값을 읽지 못할 경우(설치X, 에러상태, 비정상적 접속 우회 시도<프로그램이용> 일 경우
				 *****************************************************************************************************/
				if (client_macaddress.equals("")) {
					sendMsgNclose(out, "q value is null!!", isfirst, SSOsession);
					return;
				}
				/*****************************************************************************************************
				 * 2. 인증 서버로 전달 받은 cltid로부터 mac 주소 정보를 유추해 내야 한다.
				 *****************************************************************************************************/
				String mac_address = getMacAddress(cltid, app_id, svr_ip);
				/*****************************************************************************************************
				 * 3. 계산된 Mac 주소값(q)와 mac 주소값을 이용하여 비교를 실시한다.
				 *****************************************************************************************************/
				if (!checkMacAddress(client_macaddress, mac_address, time_stamp, bMac_key)) {
					sendMsgNclose(out, "invalid q value !!", isfirst, SSOsession);
					return;
				}
				/*****************************************************************************************************
				 * 4. 로그인 성공
				 *****************************************************************************************************/
				MasterkeybasedSNI mSNI = new MasterkeybasedSNI();

				// A new session is created because the first-stage one was invalidated above.
				HttpSession session = request.getSession(true);
				// Each non-empty argv[p] is decrypted with the master key and stored under
				// sess_name[p], decoded with char_set; a null decryption result stores nothing,
				// and the printed lines for the first two slots are logging only.
				for (int p = 0; p < argv.length; p++) {
					if (!argv[p].equals("")) {
						byte[] btr = mSNI.decBytes((argv[p]).getBytes(), mKey);
						if (sess_name[p].equals("") && p < 2) {
						    System.out.println("argv" + (p + 1) + " is null!");
						} else {
						    System.out.println("setting argv" + (p + 1));
						}
						if (btr != null) {
							String strval = new String(btr, char_set);
							session.setAttribute(sess_name[p], strval);
						}
					} else {
						if (p < 2) {
						    System.out.println("argv" + (p + 1) + " is null!!");
						}
					}
				}
				//구분 정보를 저장한다 
				session.setAttribute("sso_loc_gov_cd", sigunCode);
				// The redirect comes only after all attributes are set; link_page was already
				// checked or replaced in the first stage.
				response.sendRedirect(link_page);
			} catch (NullPointerException e) {
				// Both handlers answer with the same alert page, so the cause shows only in the
				// message wording.
				sendMsgNclose(out, " NullPointerException know nothing of problem\\n ask to administrator!", isfirst, SSOsession);
			} catch (lanmeVoException e) {
				sendMsgNclose(out, " know nothing of problem\\n ask to administrator!", isfirst, SSOsession);
			}

			
		}
	}

	/**
	 * Answers with a page that alerts msg and closes itself one second later. The session is
	 * invalidated only in the first stage, because the second stage has already invalidated it and
	 * invalidating it again throws IllegalStateException.
	 */
	public void sendMsgNclose(PrintWriter out, String msg, boolean isfirst, HttpSession SSOsession) {
	    if (isfirst) {
		SSOsession.invalidate();
	    }
	    // The "\\n" in the Java source writes a backslash and n, which the script's string literal
	    // turns into a line break in the alert.
	    msg = msg + "\\nwindow close 1 second later!!";
		out.println("<%@ page contentType='text/html; charset=EUC-KR' %>");
		out.println("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN'>");
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv='Content-Type' content='text/html; charset=EUC-KR'>");
		out.println("<meta http-equiv='Cache-Control' content='no-cache'>");
		out.println("<meta http-equiv='Pragma' content='no-cache'>");
		out.println("<title>PassNiApi</title>");
		out.println("</head>");
		out.println("<script>");
		out.println("function init(){");
		out.println("alert('" + msg + "');");
		out.println("setTimeout('closeme()', 1000);");
		out.println("}");
		out.println("function closeme(){");
		out.println("self.blur();");
		out.println("self.close();");
		out.println("}");
		out.println("</script>");
		out.println("<body onload='init();'>");
		out.println("</body>");
	}

	public void sendCheckMacAddress(HttpServletRequest request, PrintWriter out, HttpSession SSOsession) {
		// The stamp goes both into the session and into the script, so the next request can
		// rebuild the same HMAC input.
		String time_stamp = getTimeStamp();
		SSOsession.setAttribute("time_stamp", time_stamp);
		SSOsession.setAttribute("LOGINSTATE", "Y");
		out.println("<%@ page contentType='text/html; charset=EUC-KR' %>");
		out.println("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN'>");
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv='Content-Type' content='text/html; charset=EUC-KR'>");
		out.println("<meta http-equiv='Cache-Control' content='no-cache'>");
		out.println("<meta http-equiv='Pragma' content='no-cache'>");
		out.println("<title>PassNiApi</title>");
		out.println("</head>");
		out.println("<script>");
		out.println("function init(){");
		// q is filled on load from the embedded object using this stamp, and the form posts to
		// document.URL, reaching this servlet again as the second stage.
		out.println(" checkMacForm.q.value = PassNi.GetMacNTimeHash('" + time_stamp + "'); ");
		out.println(" checkMacForm.action = document.URL; ");
		out.println(" checkMacForm.submit(); ");
		out.println("}");
		out.println("</script>");
		out.println("<body onload='init();'>");
		out.println("<object classid= 'clsid:B400F1B0-A785-486D-A8DC-FB186E4B289C' id='PassNiv25m' name='PassNi'  style='width:0;height:0'></object>");
		out.println("<form name='checkMacForm' method='post' >");
		out.println("<input type='hidden' name='q'>");

		// Only parameters that isCheckParam accepts are copied into hidden inputs, with each name
		// and value escaped for an HTML attribute.
		Enumeration enums = request.getParameterNames();
		String name = null;
		String value = null;
		while (enums.hasMoreElements()) {
			name = (String) enums.nextElement();
			value = request.getParameter(name);
			if (isCheckParam(name)) {
				out.println("<input type=\"hidden\" name=\"" + escapeHtml(name) + "\" value=\"" + escapeHtml(value) + "\">\n");
			}
		}

		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
	}

	/** 요청 파라미터를 HTML 속성값으로 출력하기 위해 특수문자를 치환한다 */
	private static String escapeHtml(String s) {
		// Null passes through as null; each of & < > " ' becomes an entity and every other
		// character is kept, so a"<b turns into a&quot;&lt;b.
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Empty names and the names already stored in the session in the first stage (argv1 to argv5,
	 * cltid, SSOMasterKey, app_id, link_page, char_set) return false; any other name, including
	 * svr_ip and sso_loc_gov_cd, returns true.
	 */
	public boolean isCheckParam(String s) {

		if (s == null || s.equals("")) {
			return false;
		} else if ((s.equals("argv1")) || (s.equals("argv2")) || (s.equals("argv3")) || (s.equals("argv4")) || (s.equals("argv5"))) {
			return false;
		} else if (s.equals("cltid")) {
			return false;
		} else if (s.equals("SSOMasterKey")) {
			return false;
		} else if (s.equals("app_id")) {
			return false;
		} else if (s.equals("link_page")) {
			return false;
		} else if (s.equals("char_set")) {
			return false;
		}
		return true;
	}
	

	/** 적재를 위한 시간 문자열 */
	public String getTimeStamp() {
		// The single S writes milliseconds without padding, so the stamp is 15 to 17 characters
		// long: 5 ms adds "5", while 123 ms adds "123".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssS");
		return sdf.format(new Date());
	}

	/** 서버측 Mac 주소와 클라이언트 Mac 주소를 비교한다 */
	public boolean checkMacAddress(String clientmac, String macaddress, String time_stamp, byte[] bMac_key) {
		// The HMAC input is the derived address followed directly by the time stamp; the Base64
		// result must equal q character for character.
		String checkString = macaddress + time_stamp;

		CPassNiCryptoJNI cpassnicryptojni = new CPassNiCryptoJNI();

		String enc_checkString = cpassnicryptojni.Base64Encode(cpassnicryptojni.GenHMAC((byte) 0, checkString.getBytes(), bMac_key));

		return clientmac.equals(enc_checkString);
	}
	
	/**
	 * Decrypts cltid with the password-based object and keeps its first 17 characters; any
	 * exception, such as a shorter result or a null object, yields an empty string instead of an
	 * error.
	 */
	public String getMacAddress(String cltid, String app_id, String svr_ip) {
		String dec_cltid = "";
		String mac_address = "";
		PasswdbasedSNI passwdbasedsni = ledatains.getPasswdbased(svr_ip, app_id);
		try {
			
			dec_cltid = passwdbasedsni.dec(cltid.getBytes());
			mac_address = dec_cltid.substring(0, 17);
		} catch (Exception e) {
			mac_address = "";
		}
		return mac_address;
	}

	/**
	 * Copies the five configured session names into sess_name in slot order, so slot p lines up
	 * with parameter argv(p+1) in doPost.
	 */
	public void setLegacySSOInfo() {
		sess_name[0] = ledatains.ses_name1();
		sess_name[1] = ledatains.ses_name2();
		sess_name[2] = ledatains.ses_name3();
		sess_name[3] = ledatains.ses_name4();
		sess_name[4] = ledatains.ses_name5();
	}
}
