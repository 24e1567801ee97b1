/*
 * Carries a single sign-on hand-off into a legacy page within one request. It reads argv1–argv5,
 * cltid, app_id, link_page and char_set from the request, decrypts cltid to check it, then fetches
 * the user's master key from the SSO server and decrypts it. Each argv value is decrypted with
 * that key and stored in the HTTP session under the name at the same index in sess_name, and the
 * browser is redirected to link_page. Each failure the code tests for ends in sendMsgNclose, which
 * shows an alert and closes the window.
 */
package com.api;

import com.api.lo.SSOSvrConnector;
import com.api.lo.ledata;
import com.api.util.webUtil;
import com.lanmeVo.MasterkeybasedSNI;
import com.lanmeVo.PasswdbasedSNI;
import com.lanmeVo.masterKey;
import com.lanmeVo.lanmeVoException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class SSOLegacyManager
 */
public class SSOLegacyManager extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Session attribute names for the decrypted argv values, index 0–4, refilled from ledata by
	 * setLegacySSOInfo before the argv loop uses them.
	 */
	private String[] sess_name = {"","","","",""};
	private ledata ledatains = ledata.getInstance();	

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		request.setCharacterEncoding("EUC-KR");
		response.setContentType("text/html; charset=EUC-KR");
		PrintWriter out = response.getWriter();
		
		// init() is tried once per request while the configuration state is non-zero.
		if(ledatains.ledata_state() != 0){
			ledatains.init();
		}
		if(ledatains.ledata_state() != 0){
			sendMsgNclose(out,ledatains.err_msg());
			return;
		}
		String tempDR = "";
		String[] argv = new String[5];
		for(int p=0;p<argv.length;p++){
			argv[p] = webUtil.NVL(request.getParameter("argv" + (p+1)));
		}
		String cltid = webUtil.NVL(request.getParameter("cltid")); 
		if(cltid.equals("")){
			sendMsgNclose(out,"cltid is null!!");	
			return;			
		}
	
		String user_ip = webUtil.NVL(request.getRemoteAddr());
		String app_id = webUtil.NVL(request.getParameter("app_id")); 
		if(app_id == null || app_id.equals("")) { 
			app_id = ledatains.legc_id();
		}
		String link_page = webUtil.NVL(request.getParameter("link_page")); 
		// Any link_page that isLocalUrl rejects is replaced by the configured page, because it is
		// passed to sendRedirect.
		if(link_page == null || link_page.equals("") || !isLocalUrl(request, link_page)){
			link_page = ledatains.link_page();
		}
		String char_set = webUtil.NVL(request.getParameter("char_set")); 
		if(char_set == null || char_set.equals("")){
			char_set = "EUC-KR";
		}

		setLegacySSOInfo();

			// spaces in cltid are turned back into '+'
			byte[] getDT = cltid.getBytes();
			// A '+' in form data decodes to a space, so encrypted text sent without encoding
			// arrives with spaces; swapping them back lets dec read it.
			for ( int i = 0 ; i < getDT.length ; i++ )
				if (getDT[i] == ' ')
					getDT[i] = (byte)'+';

			cltid = webUtil.NVL(new String(getDT));

			PasswdbasedSNI passwdbasedsni = null;
			String strMkey="";
			try{
				passwdbasedsni = ledatains.getPasswdbased(app_id);
				// A null key holder for app_id is handled like a cltid that cannot be decrypted.
				tempDR = passwdbasedsni == null ? "" : passwdbasedsni.dec(cltid.getBytes());
				if(tempDR.equals("")){
					sendMsgNclose(out,"failed to read cltid !![" + escapeScript(cltid) + "]");
					return;
				}
				// The server is queried with the restored cltid, and its reply is decrypted with
				// the same password-based key.
				tempDR = GetUserMasterKey(cltid,app_id,user_ip);
				
				if(tempDR.equals("") || tempDR.equals("fail")){
					sendMsgNclose(out,"failed to receive master key data from sso server!!");
					return;
				}
				
				strMkey = passwdbasedsni.dec(tempDR.getBytes());
				if(strMkey.equals("")){
					sendMsgNclose(out,"failed to read master key data!!");
					return;
				}
			}catch(lanmeVoException me){
				if(cltid != null && !cltid.equals("")){
					sendMsgNclose(out,"failed to read master key data!!");					
				}else{
					sendMsgNclose(out,"failed to read cltid !![" + escapeScript(cltid) + "]");
				}
				return;
			}
		
		try {
			
			masterKey mKey = new masterKey();
			mKey.set(strMkey);
			
			MasterkeybasedSNI mSNI = new MasterkeybasedSNI();
			byte[] btr = null;
			// The decrypted values must be in the session before the redirect so the page at
			// link_page can read them.
			HttpSession session = request.getSession(true);
			for(int p=0;p<argv.length;p++){
				if(!argv[p].equals("")){
					btr = mSNI.decBytes(argv[p].getBytes(), mKey);
					if(sess_name[p].equals("") && p < 2)
						System.out.println("argv" + (p+1) + " is null!");
					else
						System.out.println("setting argv" + (p+1));
					if(btr != null){
						// A char_set the platform does not know makes this throw
						// UnsupportedEncodingException, which is not caught here and leaves
						// doPost.
						String strval = new String(btr,char_set);
						session.setAttribute(sess_name[p], strval);
					}
				}else{
					if(p < 2)
						System.out.println("argv" + (p+1) + " is null!!");
				}
					
				
			}
			// link_page is either the configured page or one that passed isLocalUrl.
			response.sendRedirect(link_page);


		}catch(NullPointerException ne){
			sendMsgNclose(out," know nothing of problem\\n ask to administrator!");
			return;			
		}catch(lanmeVoException e){
			sendMsgNclose(out," know nothing of problem\\n ask to administrator!");
			return;			
		}								
			
	}

	/**
	 * writes a page that shows the message and closes the window
	 * @param out
	 * @param msg
	 */
	public void sendMsgNclose(PrintWriter out,String msg){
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
		// msg goes unescaped into the quoted script string, so request-derived parts such as cltid
		// are passed through escapeScript first.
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

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
    public String GetUserMasterKey(String p_cltid, String p_ssoID, String p_ip) {

   	 	SSOSvrConnector svrConManager = new SSOSvrConnector();
   	 	// The one-argument URLEncoder.encode uses the platform default charset; doPost treats an
   	 	// empty or "fail" reply as failure.
   	 	String ssoserver_url = "http://" + ledatains.sso_url() + ":" + ledatains.sso_port() + ledatains.ltnr_url() + "?secID=" + URLEncoder.encode(p_cltid) + "&legID=" + URLEncoder.encode(p_ssoID) + "&conIP=" + URLEncoder.encode(p_ip);
        return svrConManager.getSvrConnection(ssoserver_url); 
    }  
    
    public void setLegacySSOInfo(){
    	sess_name[0] = ledatains.ses_name1();
    	sess_name[1] = ledatains.ses_name2();
    	sess_name[2] = ledatains.ses_name3();
    	sess_name[3] = ledatains.ses_name4();
    	sess_name[4] = ledatains.ses_name5();
    }

	/** escapes text for use inside a single-quoted script string */
	private static String escapeScript(String s){
		if(s == null) return null;
		return s.replace("\\","\\\\").replace("'","\\'").replace("\"","\\\"").replace("<","\\x3c").replace(">","\\x3e");
	}

	/** true if the page is a path on this server or a URL pointing to this server's host */
	static boolean isLocalUrl(HttpServletRequest request, String page){
		String s = page.trim();
		// A leading pair of slashes or backslashes, in any mix, is a network path that names a
		// host.
		boolean networkPath = s.length() > 1 && (s.charAt(0) == '/' || s.charAt(0) == '\\') && (s.charAt(1) == '/' || s.charAt(1) == '\\');
		int colon = s.indexOf(':');
		int end = s.length();
		int[] stops = { s.indexOf('/'), s.indexOf('\\'), s.indexOf('?'), s.indexOf('#') };
		for(int i = 0; i < stops.length; i++){
			if(stops[i] >= 0 && stops[i] < end) end = stops[i];
		}
		// Only a colon before the first '/', '\', '?' or '#' counts as a scheme: "a/b:c" has colon
		// 3 and end 1, so it is a path, while "http:x" has colon 4 and end 6.
		boolean hasScheme = colon >= 0 && colon < end;
		// Plain relative or absolute paths need no parsing and are accepted.
		if(!networkPath && !hasScheme) return true;
		try{
			String abs = s.replace('\\', '/');
			if(networkPath) abs = request.getScheme() + ":" + abs;
			URL url = new URL(abs);
			String protocol = url.getProtocol();
			if(!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) return false;
			// Only http and https pass, and only when the host equals the server name, ignoring
			// case.
			return url.getHost() != null && url.getHost().equalsIgnoreCase(request.getServerName());
		}catch(MalformedURLException e){
			// Text that URL cannot parse is rejected, so doPost falls back to the configured page.
			return false;
		}
	}
}
