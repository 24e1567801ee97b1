/*
 * Runs a two-pass single sign-on hand-off in one servlet, with the HTTP session carrying state
 * between the passes. On the first pass the session has no LOGINSTATE, so the request parameters
 * are checked and stored in the session and a page is returned that computes q in the browser and
 * posts the form back. On the second pass the stored values are read and the session is
 * invalidated. q is then checked against an HMAC of the client MAC plus the stored timestamp, and
 * the argv values are decrypted and forwarded to link_page. Any failure goes to sendMsgNclose,
 * which returns an alert page that closes itself.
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

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * SSO Agent (LEGACY for without ASP)
 * 
 */
public class SSOOutLegacyManager extends HttpServlet {
	private static final long serialVersionUID = 1L;	
	/**
	 * Holds the configured parameter names for the five argv slots, indexed 0 to 4. This is an
	 * instance field, so all requests to this servlet share it. setLegacySSOInfo refills it before
	 * each second-pass decryption reads it.
	 */
	private String[] sess_name = {"","","","",""};
	private ledata ledatains = ledata.getInstance();
	
	/**
     * @see HttpServlet#HttpServlet()
     */
	public SSOOutLegacyManager() {
		super();   		
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request,
	 *              HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	
	/**
	 * doPost
	 */
	@SuppressWarnings("static-access")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {		
        // The request encoding must be set before any parameter is read, otherwise it has no
        // effect on decoding.
        request.setCharacterEncoding("EUC-KR");
		response.setContentType("text/html; charset=EUC-KR");
		PrintWriter out = response.getWriter();
		
		HttpSession SSOsession = request.getSession();
		// LOGINSTATE is only set by sendCheckMacAddress, so its presence means the browser is
		// posting back the MAC check form.
		boolean isfirst = false;
		if(SSOsession!=null&&SSOsession.getAttribute("LOGINSTATE")!=null&&!SSOsession.getAttribute("LOGINSTATE").equals("")){
			isfirst = false;
		}else{
			isfirst = true;
		}
		
		// Retries ledata init once when its state is not 0. The second check below reports its
		// err_msg if init did not help.
		if(ledatains.ledata_state()!=0){
			ledatains.init();
		}
		
		if(ledatains.ledata_state()!=0){
			this.sendMsgNclose(out, ledatains.err_msg() , isfirst, SSOsession);
			return;
		}
		
		if(isfirst){
			String argv[]		= new String[5];  
			// Reads argv1 to argv5 into slots 0 to 4, so the array always has five entries, even
			// when some are empty.
			for(int p = 0 ; p < argv.length; p++){
				argv[p] = webUtil.NVL(request.getParameter("argv"+(p+1)));
			}
			SSOsession.setAttribute("argv", argv);
			
			String cltid  =  webUtil.NVL(request.getParameter("cltid"));
			if(cltid.equals("")){
				this.sendMsgNclose(out, "cltid is null!!" , isfirst, SSOsession);
				return;
			}
			SSOsession.setAttribute("cltid", cltid);

			String mkMsg  =  webUtil.NVL(request.getParameter("SSOMasterKey"));
			if(mkMsg.equals("")){
				this.sendMsgNclose(out, "SSOMasterKey is null!!" , isfirst, SSOsession);
				return;
			}
			SSOsession.setAttribute("mkMsg", mkMsg);

			String app_id  =  webUtil.NVL(request.getParameter("app_id"));
			// When app_id is not supplied, the configured legc_id is used instead. The request
			// fails only if both are empty. svr_ip below follows the same rule with sso_url.
			if(app_id==null||app_id.equals("")){
				app_id  =  webUtil.NVL(ledatains.legc_id());
				if(app_id.equals("")){
					this.sendMsgNclose(out, "app_id is null!!" , isfirst, SSOsession);
					return;
				}
			}
			SSOsession.setAttribute("app_id", app_id);

			String link_page =  webUtil.NVL(request.getParameter("link_page"));
		   	// When isProtectedPath accepts the requested page, it is replaced by the configured
		   	// link_page, just as an empty one would be.
		   	if(link_page == null || link_page.equals("") || SSOInLegacyManager.isProtectedPath(link_page)){
		   		link_page = webUtil.NVL(ledatains.link_page());
				if(link_page.equals("")){
					this.sendMsgNclose(out, "link_page is null!!" , isfirst, SSOsession);
					return;
				}
		   	}
			SSOsession.setAttribute("link_page", link_page);

			String svr_ip  =  webUtil.NVL(request.getParameter("svr_ip"));
			if(svr_ip==null||svr_ip.equals("")){
				svr_ip  =  webUtil.NVL(ledatains.sso_url());
				if(svr_ip.equals("")){
					this.sendMsgNclose(out, "svr_ip is null!!" , isfirst, SSOsession);
					return;
				}
			}
			SSOsession.setAttribute("svr_ip", svr_ip);

			String char_set  =  webUtil.NVL(request.getParameter("char_set"));
			if(char_set==null||char_set.equals("")){
				char_set = "EUC-KR";
			}
			SSOsession.setAttribute("char_set", char_set);
			
			//send an javascript for mac address.
			sendCheckMacAddress(request,out,SSOsession);
			return;
			
		}else{
			// Must run before the argv loop, which uses sess_name for the forwarded parameter
			// names.
			setLegacySSOInfo();
			String argv[]				= (String[]) SSOsession.getAttribute("argv");
			String cltid				= (String) SSOsession.getAttribute("cltid");
			String mkMsg				= (String) SSOsession.getAttribute("mkMsg");
			String app_id				= (String) SSOsession.getAttribute("app_id");
			String link_page				= (String) SSOsession.getAttribute("link_page");			
			String char_set				= (String) SSOsession.getAttribute("char_set");		
			String time_stamp			= (String) SSOsession.getAttribute("time_stamp");		
			String svr_ip				= (String) SSOsession.getAttribute("svr_ip");		
			String client_macaddress	= webUtil.NVL(request.getParameter("q"));
			
			// Every stored value is read before invalidation. After this, the session must not be
			// invalidated again, which is why sendMsgNclose only invalidates when isfirst is true.
			SSOsession.invalidate();

			String strMkey			= "";
			PasswdbasedSNI passwdbasedsni = null;
			try {
				System.out.println("app_id = "+app_id);
				passwdbasedsni 			= ledatains.getPasswdbased(svr_ip , app_id);	
				// A null from getPasswdbased also yields an empty key, which is reported as the
				// same read failure.
				strMkey = passwdbasedsni == null ? "" : passwdbasedsni.dec(mkMsg.getBytes());
				if(strMkey.equals("")){
					this.sendMsgNclose(out, "failed to read master key data!!" , isfirst, SSOsession);
					return;
				}
			}catch (lanmeVoException me) {
			    this.sendMsgNclose(out, "failed to read master key data!!" , isfirst, SSOsession);
				return;
			}

			try {
				masterKey	mKey		= new masterKey();
				mKey.set(strMkey);
				byte[]		bMac_key	= mKey.getReadMKey();
				
				//check mac address
				if(client_macaddress.equals("")){
					this.sendMsgNclose(out, "q value is null!!" , isfirst, SSOsession);
					return;
				}else{
					// An empty result, for example from a cltid that could not be decrypted, still
					// goes through the HMAC comparison.
					String mac_address = getMacAddress(cltid,app_id,svr_ip);
					if(!this.checkMacAddress(client_macaddress, mac_address, time_stamp, bMac_key)){
						//Mac_Check fail
						this.sendMsgNclose(out, "invalid q value !!" , isfirst, SSOsession);
						return;
					}
				}
				//set ses_name and decrypt					
				MasterkeybasedSNI	mSNI = new MasterkeybasedSNI();
				byte[]			btr				    = null;
				String      strval					= "";
				SSORequest sreq    = new SSORequest(request,true);
				// Empty argv slots are skipped. Only the first two slots log when empty or
				// unnamed.
				for(int p=0;p<argv.length;p++){
					if(!argv[p].equals("")){
						btr = mSNI.decBytes(argv[p].getBytes(),mKey);
						if(sess_name[p].equals("") && p < 2 ){
							System.out.println("argv"+ (p+1) + " is null!");
						}
						if(btr!=null){
							// Decoded bytes are turned into text with char_set, which defaults to
							// EUC-KR when none was supplied on the first pass.
							strval = new String(btr , char_set);
							// SSORequest.addParameter replaces any original request parameter of
							// the same name, so the decrypted value hides a client-sent one.
							sreq.addParameter(sess_name[p],strval);
						}
					}else{
						if(p < 2){
							System.out.println("argv"+ (p+1) +" is null!!");							
						}
					}
				}
				
				// The forward passes sreq, not request, so the target page sees the decrypted
				// values next to the other parameters of this post-back.
				RequestDispatcher orgUrl = request.getRequestDispatcher(link_page);
				orgUrl.forward(sreq,response);
				return;
			}catch (NullPointerException e) {
				// Catches null session values, for example a missing argv array reaching
				// argv.length.
				this.sendMsgNclose(out, " NullPointerException know nothing of problem\\n ask to administrator!" , isfirst, SSOsession);
			}catch (lanmeVoException e) {
				this.sendMsgNclose(out, " know nothing of problem\\n ask to administrator!" , isfirst, SSOsession);
			}
		}

	}
	
	/**
	 * message popup and close
	 */
	public void sendMsgNclose(PrintWriter out , String msg , boolean isfirst, HttpSession SSOsession){
		// Only the first pass invalidates here. On the second pass the session was already
		// invalidated before any failure could reach this method.
		if(isfirst){
			SSOsession.invalidate();
		}
		// The doubled backslash in the Java source becomes \n in the JavaScript string, which the
		// alert shows as a line break.
		msg = msg+"\\nwindow close 1 second later!!";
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
	
	/**
	 * Send Check Mac Address
	 */
	public void sendCheckMacAddress(HttpServletRequest request , PrintWriter out, HttpSession SSOsession){
		// The timestamp is kept in the session because the second pass rebuilds the HMAC input
		// from the same value.
		String time_stamp = getTimeStamp();
		SSOsession.setAttribute("time_stamp", time_stamp);
		SSOsession.setAttribute("LOGINSTATE",  "Y");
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
		// The browser object hashes its MAC with this timestamp. The form posts back to
		// document.URL, so the next request reaches this servlet with q set.
		out.println(" checkMacForm.q.value = PassNi.GetMacNTimeHash('"+time_stamp+"'); ");
		out.println(" checkMacForm.action=document.URL;");
		out.println(" checkMacForm.submit(); ");
		out.println("}");
		out.println("</script>");
		out.println("<body onload='init();'>");
		out.println("<object classid= 'clsid:B400F1B0-A785-486D-A8DC-FB186E4B289C' id='PassNiv25m' name='PassNi'  style='width:0;height:0'></object>");
		out.println("<form name='checkMacForm' method='post' >");
		out.println("<input type='hidden' name='q'>");
		Enumeration enums=request.getParameterNames();
		String name = null,value=null;
		while(enums.hasMoreElements()){
			name = (String) enums.nextElement();
	  		value= request.getParameter(name);
	  		// Parameters already stored in the session are left out of the form. Everything else
	  		// is reposted as hidden fields.
	  		if(this.isCheckParam(name)){
		  		out.println("<input type=\"hidden\" name=\"" + escapeHtml(name) + "\" value=\"" + escapeHtml(value) + "\">\n");
	  		}
		}
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
	}
	
	/**
	 * escape html special characters for an attribute value
	 */
	private static String escapeHtml(String s){
		if(s==null){
			return null;
		}
		// The ampersand must be replaced first. Otherwise the & in a later &lt; would become
		// &amp;lt;. For example, a<"b becomes a&lt;&quot;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Check Mac Address parametor
	 */
	public boolean isCheckParam(String s){
		// Returns false for a null or empty name as well as for the listed names that the first
		// pass stored in the session.
		if(s==null||s.equals("")){
			return false;
		}
		if(s.equals("argv1")||s.equals("argv2")||s.equals("argv3")||s.equals("argv4")||s.equals("argv5")){
			return false;
		}else if(s.equals("cltid")){
			return false;
		}else if(s.equals("SSOMasterKey")){
			return false;
		}else if(s.equals("app_id")){
			return false;
		}else if(s.equals("link_page")){
			return false;
		}else if(s.equals("char_set")){
			return false;
		}
		return true;
	}
	
	/**
	 * get Time Stamp.
	 */
	public String getTimeStamp()
	{
		// The S pattern letter prints milliseconds without padding, so 7 ms adds one digit and 123
		// ms adds three. The string is therefore 15 to 17 characters long.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssS");
		return sdf.format(new Date());
	}
	
	/**
	 * check Mac Address
	 */
	public boolean checkMacAddress(String clientmac , String macaddress, String time_stamp,byte[] bMac_key ){
		// The HMAC input is the MAC text followed directly by the timestamp, with no separator.
		// The Base64 of the result must match q exactly, including case.
		String 	checkString		= macaddress + time_stamp;
		CPassNiCryptoJNI cpassnicryptojni = new CPassNiCryptoJNI();
		String	enc_checkString	= cpassnicryptojni.Base64Encode(
				cpassnicryptojni.GenHMAC((byte)0,checkString.getBytes(),bMac_key));
		
		return clientmac.equals(enc_checkString);
	}
	
	/**
	 * get Mac Address.
	 */
	public String getMacAddress(String cltid, String app_id , String svr_ip){
	  String dec_cltid       = "";
	  String mac_address  = "";
	  PasswdbasedSNI passwdbasedsni = ledatains.getPasswdbased(svr_ip , app_id);			
	  try {
		  // A decrypted value shorter than 17 characters makes substring throw. The catch then
		  // returns an empty MAC, and so does a null passwdbasedsni.
		  dec_cltid = passwdbasedsni.dec(cltid.getBytes());
		  mac_address = dec_cltid.substring(0,17);
	  }catch(Exception e){
		mac_address = "";
	  }
	  
	  return mac_address;
	}

	/**
	 * Set Legacy SSO Information
	 */
	public void setLegacySSOInfo(){
		// Slot p of sess_name names the parameter that receives the decrypted argv(p+1).
		sess_name[0] = ledatains.ses_name1();
		sess_name[1] =ledatains.ses_name2();
		sess_name[2] =ledatains.ses_name3();
		sess_name[3] =ledatains.ses_name4();
		sess_name[4] =ledatains.ses_name5();
	}
	
}
