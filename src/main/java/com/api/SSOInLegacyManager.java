/*
 * Carries a single sign-on hand-off into a legacy page across two requests that share an HTTP
 * session. On the first request it stores the argv1–argv5 values, cltid, client address, app_id,
 * link_page and char_set in the session, then writes a page that asks a browser object for a hash
 * over a fresh timestamp and posts it back as q. On the second request it reads those values back,
 * ends the session, decrypts cltid and a master key fetched from the SSO server, and checks q
 * against an HMAC over the first 17 characters of the decrypted cltid plus the stored timestamp.
 * If the check passes, it forwards to link_page with the decrypted argv values added as request
 * parameters. Each failure the code tests for ends in sendMsgNclose, which shows an alert and
 * closes the window.
 */
package com.api;

import com.api.lo.SSOSvrConnector;
import com.api.lo.ledata;
import com.api.util.webUtil;
import com.lanmeVo.MasterkeybasedSNI;
import com.lanmeVo.PasswdbasedSNI;
import com.lanmeVo.crypt.jni.CPassNiCryptoJNI;
import com.lanmeVo.masterKey;
import com.lanmeVo.lanmeVoException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class SSOInLegacyManager
 */
public class SSOInLegacyManager extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Parameter names for the decrypted argv1–argv5 values, index 0–4, refilled from ledata by
	 * setLegacySSOInfo on each second-pass request before the argv loop reads them.
	 */
	private String[] sess_name = {"","","","",""};
	/**
	 * Shared configuration and key holder; doPost calls init() again whenever its state is
	 * non-zero.
	 */
	private ledata ledatains = ledata.getInstance();	

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public SSOInLegacyManager() {
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests follow the same path as POST.
		doPost(request, response);
	}
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		// The request encoding must be set before any parameter is read, or getParameter decodes
		// with the container default.
		request.setCharacterEncoding("EUC-KR");
		response.setContentType("text/html; charset=EUC-KR");
		// The writer is taken after setContentType so the EUC-KR charset applies to it.
		PrintWriter out = response.getWriter();
		String[] argv ;
		String cltid=null;
		String user_ip=null;
		String app_id=null;
		String link_page=null;
		String char_set=null;
		String time_stamp=null;

		HttpSession SSOsession = request.getSession(true);
		// A missing or empty LOGINSTATE marks the first pass; sendCheckMacAddress sets it to Y, so
		// the form posted back from that page is handled as the second pass.
		boolean isfirst = SSOsession==null||SSOsession.getAttribute("LOGINSTATE")==null||((String)SSOsession.getAttribute("LOGINSTATE")).equals("");
		if(ledatains.ledata_state() != 0){
			ledatains.init();
		}
				
		// init() is tried once per request; if the state is still non-zero, the request ends with
		// its error message.
		if(ledatains.ledata_state() != 0){
			sendMsgNclose(out,ledatains.err_msg(),isfirst,SSOsession);
			return;
		}

		//아래 항목들은 세션에서 getAttribute 해오는 Value 라서 최초 접속시에만 Parameter 로 받음
		if(isfirst){
			// The argv values are stored as received and decrypted only on the second pass, once
			// the master key is known.
			argv = new String[5];
			for(int p=0;p<argv.length;p++){
				argv[p] = webUtil.NVL(request.getParameter("argv" + (p+1)));
			}
			SSOsession.setAttribute("argv", argv);			
			
			cltid = webUtil.NVL(request.getParameter("cltid")); 
			if(cltid.equals("")){
				sendMsgNclose(out,"cltid is null!!",isfirst,SSOsession);
				return;				
			}
			SSOsession.setAttribute("cltid", cltid);
			
			user_ip = webUtil.NVL(request.getRemoteAddr());
			SSOsession.setAttribute("user_ip", user_ip);
			
			app_id = webUtil.NVL(request.getParameter("app_id")); 
			if(app_id == null || app_id.equals("")) { 
				app_id = webUtil.NVL(ledatains.legc_id());
				if(app_id.equals("")){
					sendMsgNclose(out,"app_id is null!!",isfirst,SSOsession);
					return;					
				}
			}
			SSOsession.setAttribute("app_id", app_id);
			
			link_page = webUtil.NVL(request.getParameter("link_page")); 
			// A link_page naming WEB-INF or META-INF is replaced by the configured page, because
			// it later goes to getRequestDispatcher, which can reach those areas.
			if(link_page == null || link_page.equals("") || isProtectedPath(link_page)){
				link_page = webUtil.NVL(ledatains.link_page());
				if(link_page.equals("")){
					sendMsgNclose(out,"link_page is null!!",isfirst,SSOsession);
					return;					
				}
			}
			SSOsession.setAttribute("link_page", link_page);
			
			char_set = webUtil.NVL(request.getParameter("char_set")); 
			if(char_set == null || char_set.equals("")){
				char_set = "EUC-KR";
			}
			SSOsession.setAttribute("char_set", char_set);

			// Only the check page is written here; the forward happens on the posted-back request.
			sendCheckMacAddress(request,out,SSOsession);
			return;			
		}
		
		// sess_name must be filled before the argv loop below uses it as parameter names.
		setLegacySSOInfo();
		argv = (String[])SSOsession.getAttribute("argv");
		cltid = (String)SSOsession.getAttribute("cltid");
		user_ip = (String)SSOsession.getAttribute("user_ip");
		app_id = (String)SSOsession.getAttribute("app_id");
		link_page = (String)SSOsession.getAttribute("link_page");
		char_set = (String)SSOsession.getAttribute("char_set");
		time_stamp = (String)SSOsession.getAttribute("time_stamp");

		String client_macaddress =  webUtil.NVL(request.getParameter("q"));
		// The session is ended as soon as its values are read, so each first pass allows one
		// second pass; sendMsgNclose gets isfirst false from here on and does not call invalidate
		// a second time, which would throw IllegalStateException.
		SSOsession.invalidate();

		String tempDR = "";
		PasswdbasedSNI passwdbasedsni = null;
		String strMkey="";
		try{
			// Decrypting cltid with the app_id's password-based key only checks that it is
			// readable; an unknown app_id or an empty result ends the request.
			passwdbasedsni = ledatains.getPasswdbased(app_id);
			if(passwdbasedsni == null){
				tempDR = "";
			}else{
				tempDR = passwdbasedsni.dec(cltid.getBytes());
			}
			
			if(tempDR.equals("")){
				// cltid is passed through escapeScript because the message is placed inside a
				// quoted script string.
				sendMsgNclose(out,"ledatains.legc_id() is  " + ledatains.legc_id() + "  failed to read cltid !![" + escapeScript(cltid) + "]",isfirst,SSOsession);
				return;
			}
			
			// The master key is requested with the still-encrypted cltid, app_id and client
			// address, and the reply is decrypted with the same password-based key.
			tempDR = GetUserMasterKey(cltid,app_id,user_ip);
		
			if(tempDR.equals("") || tempDR.equals("fail")){
				sendMsgNclose(out,"failed to receive master key data from sso server!!",isfirst,SSOsession);
				return;
			}
			
			strMkey = passwdbasedsni.dec(tempDR.getBytes());
			if(strMkey.equals("")){
				sendMsgNclose(out,"failed to read master key data!!",isfirst,SSOsession);
				return;
			}
		}catch(lanmeVoException me){
			if(cltid != null && !cltid.equals("")){
				sendMsgNclose(out,"failed to read master key data!!",isfirst,SSOsession);				
			}else{
				sendMsgNclose(out,"failed to read cltid !![" + escapeScript(cltid) + "]",isfirst,SSOsession);
			}
			return;			
		}
		try {
			
			masterKey mKey = new masterKey();
			mKey.set(strMkey);
			byte[] bMac_key = mKey.getReadMKey();			
			
			if(client_macaddress.equals("")){
				sendMsgNclose(out,"q value is null!!",isfirst,SSOsession);
				return;					
			}
	
			// getMacAddress decrypts cltid again and returns its first 17 characters, or an empty
			// string on any failure.
			String mac_address = getMacAddress(cltid,app_id);
			
			/* Mac address 체크 (check Mac address) */
			if(!checkMacAddress(client_macaddress, mac_address, time_stamp, bMac_key)){
				sendMsgNclose(out,"invalid q value !!",isfirst,SSOsession);
				return;					
			}
			
			MasterkeybasedSNI mSNI = new MasterkeybasedSNI();
			byte[] btr = null;
			String strval = null;
			// The wrapper receives the decrypted values through addParameter, and it is what the
			// forwarded page sees as its request.
			SSORequest sreq = new SSORequest(request, true);
			for(int p=0;p<argv.length;p++){
				if(!argv[p].equals("")){
					// Each non-empty argv is decrypted with the master key and decoded with
					// char_set; a null result adds nothing, and an empty argv is only logged for
					// the first two slots.
					btr = mSNI.decBytes(argv[p].getBytes(), mKey);					
					if(sess_name[p].equals("") && p < 2)
						System.out.println("argv" + (p+1) + " is null!");
					else
						System.out.println("setting argv" + (p+1));
					if(btr != null){
						strval = new String(btr,char_set);
						sreq.addParameter(sess_name[p], strval);
					}
				}else{
					if(p < 2)
						System.out.println("argv" + (p+1) + " is null!!");
				}
					
				
			}
			
	        RequestDispatcher orgUrl = request.getRequestDispatcher(link_page);
	        orgUrl.forward(sreq, response);


		}catch(NullPointerException ne){
			sendMsgNclose(out," know nothing of problem\\n ask to administrator!",isfirst,SSOsession);
			return;			
		}catch(lanmeVoException e){
			sendMsgNclose(out," know nothing of problem\\n ask to administrator!",isfirst,SSOsession);
			return;			
		}								
			
	}

	/**
	 * writes a page that shows the message and closes the window
	 * @param out
	 * @param msg
	 * @param isfirst
	 */
	public void sendMsgNclose(PrintWriter out,String msg,boolean isfirst,HttpSession SSOsession){
		// Only a first-pass failure ends the session here; on the second pass doPost has already
		// invalidated it.
		if(isfirst)SSOsession.invalidate();
		// The Java text \\n writes a backslash and n, which the alert string then shows as a line
		// break.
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
		// msg is placed inside single quotes as is, so callers pass request-derived text through
		// escapeScript first, as doPost does for cltid.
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
	
	public void sendCheckMacAddress(HttpServletRequest request,PrintWriter out,HttpSession SSOsession){
		// The timestamp is saved before the page is sent so the second pass can rebuild the same
		// HMAC input.
		String time_stamp = getTimeStamp();
		SSOsession.setAttribute("time_stamp", time_stamp);
		SSOsession.setAttribute("LOGINSTATE", "Y");
		String RequestUrl = request.getRequestURI();
		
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
		// time_stamp holds only digits, so it can sit inside the quoted script string; the browser
		// object's result goes into the hidden q field.
		out.println(" checkMacForm.q.value = PassNi.GetMacNTimeHash('" + time_stamp + "'); ");
		out.println(" checkMacForm.submit(); ");
		out.println("}");
		out.println("</script>");
		
		out.println("<body onload='init();'>");
		out.println("<object classid= 'clsid:B400F1B0-A785-486D-A8DC-FB186E4B289C' id='PassNiv25m' name='PassNi'  style='width:0;height:0'></object>");
		// The form posts back to this same URI, so the second pass reaches this servlet.
		out.println("<form name='checkMacForm' method='post' action='" + escapeHtml(RequestUrl) + "'>");
		out.println("<input type='hidden' name='q'>");
		// Only names accepted by isCheckParam are copied as hidden fields; the values already held
		// in the session are left out.
		Enumeration enums = request.getParameterNames();
		String name = null;
		String value = null;		
		while(enums.hasMoreElements()){
			name = (String)enums.nextElement();
			value = request.getParameter(name);			
			if(isCheckParam(name)){
				out.println("<input type=\"hidden\" name=\"" + escapeHtml(name) + "\" value=\"" + escapeHtml(value) + "\">\n");						
			}			
		}
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * check param for posting to next page 
	 * @param s
	 * @return
	 */
	public boolean isCheckParam(String s){
		// The excluded names are the ones doPost reads on the first pass, plus mkMsg.
		if(s == null || s.equals("")) return false;
		if(s.equals("argv1") || s.equals("argv2") || s.equals("argv3") || s.equals("argv4") || s.equals("argv5"))
			return false;
		if(s.equals("cltid"))
			return false;
		if(s.equals("mkMsg"))
			return false;
		if(s.equals("app_id"))
			return false;
		if(s.equals("link_page"))
			return false;
		if(s.equals("char_set"))
			return false;

		return true;
	}
	
	public String getTimeStamp() {
		// The single S prints milliseconds without padding, so the result is 14 date-time digits
		// followed by 1 to 3 digits, e.g. 7 ms gives a trailing 7 and 123 ms gives 123.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssS");

		return sdf.format(new Date());
	}
		
	public boolean checkMacAddress(String clientmac, String macaddress, String time_stamp, byte[] bMac_key){
		// The HMAC input is the address text followed directly by the timestamp; an empty address
		// leaves only the timestamp to be signed.
		String checkString = macaddress + time_stamp;
		CPassNiCryptoJNI cpassnicryptojni = new CPassNiCryptoJNI();
		String enc_checkString = cpassnicryptojni.Base64Encode(cpassnicryptojni.GenHMAC((byte)0, checkString.getBytes(), bMac_key));
		return clientmac.equals(enc_checkString);
	}
	
	public String getMacAddress(String cltid, String app_id){
		String dec_cltid = "";
		String mac_address = "";
		PasswdbasedSNI passwdbasedsni = ledatains.getPasswdbased(app_id);	
		try{
			dec_cltid = passwdbasedsni.dec(cltid.getBytes());
			// substring throws if the decrypted text is shorter than 17 characters; the catch
			// turns that, and a null key holder, into an empty address.
			mac_address = dec_cltid.substring(0,17);
		}catch(Exception e){
			mac_address = "";
		}
		return mac_address;
	}	
	
    public String GetUserMasterKey(String p_cltid, String p_ssoID, String p_ip) {

   	 	SSOSvrConnector svrConManager = new SSOSvrConnector();
   	 	// The one-argument URLEncoder.encode uses the platform default charset; doPost treats an
   	 	// empty or "fail" reply as failure.
   	 	String ssoserver_url = "http://" + ledatains.sso_url() + ":" + ledatains.sso_port() + ledatains.ltnr_url() + "?secID=" + URLEncoder.encode(p_cltid) + "&legID=" + URLEncoder.encode(p_ssoID) + "&conIP=" + URLEncoder.encode(p_ip);
        return svrConManager.getSvrConnection(ssoserver_url); 
    }  
    
    /**
     * Copies the five configured names into the shared sess_name array on each second-pass
     * request.
     */
    public void setLegacySSOInfo(){
    	sess_name[0] = ledatains.ses_name1();
    	sess_name[1] = ledatains.ses_name2();
    	sess_name[2] = ledatains.ses_name3();
    	sess_name[3] = ledatains.ses_name4();
    	sess_name[4] = ledatains.ses_name5();
    }

	/** escapes text for use inside an HTML attribute */
	private static String escapeHtml(String s){
		if(s == null) return null;
		// & is replaced first so the entities added by the later replacements are not escaped
		// again.
		return s.replace("&","&amp;").replace("\"","&quot;").replace("'","&#39;").replace("<","&lt;").replace(">","&gt;");
	}

	/** escapes text for use inside a single-quoted script string */
	private static String escapeScript(String s){
		if(s == null) return null;
		// The backslash goes first so the backslashes added before quotes are not doubled; < and >
		// become \x3c and \x3e so a closing script tag cannot appear inside the string.
		return s.replace("\\","\\\\").replace("'","\\'").replace("\"","\\\"").replace("<","\\x3c").replace(">","\\x3e");
	}

	/** true if the path refers to the WEB-INF or META-INF area of the web application */
	static boolean isProtectedPath(String path){
		String p = path;
		int q = p.indexOf('?');
		// The query is cut off, backslashes count as separators, and path parameters after ';' and
		// surrounding spaces are dropped, so "/a/web-inf;x/b.jsp?y" still matches on its segment
		// "web-inf".
		if(q >= 0) p = p.substring(0, q);
		String[] segments = p.replace('\\', '/').split("/");
		for(int i = 0; i < segments.length; i++){
			String seg = segments[i];
			int semi = seg.indexOf(';');
			if(semi >= 0) seg = seg.substring(0, semi);
			seg = seg.trim();
			if(seg.equalsIgnoreCase("WEB-INF") || seg.equalsIgnoreCase("META-INF")) return true;
		}
		return false;
	}
	
}
