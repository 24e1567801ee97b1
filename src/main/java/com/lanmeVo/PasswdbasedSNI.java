package com.lanmeVo;

import com.api.lo.ledata;
import com.lanmeVo.crypt.jni.CPassNiCryptoJNI;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Call init once before enc or dec. After fini() the fields are null and every call fails.
 */
public class PasswdbasedSNI
{
	private pkcs_5 p5 = new pkcs_5();
	private CPassNiCryptoJNI cpassnicryptojni = new CPassNiCryptoJNI();
	private String passwd;
	private ledata ledatains = ledata.getInstance();

	/**
	 * 생성자
	 */
	public PasswdbasedSNI() throws UnsatisfiedLinkError, Exception {
	}

	/**
	 *
	 * @param app_id
	 */
	public void init(String app_id) {
		// The password comes from app_id plus sso_url. It is then stretched again with the count
		// 15, and the first 68 bytes fill p5.
		try {
			//app_id와 sso_url을 이용하여 password를 생성한다.
			passwd = getPwd(app_id);

			cpassnicryptojni.InitializeAPI();

			//PKCS #5 알고리즘을 이용해 복호화 키값을 생성.
			int rtVal = p5.PNA_genPBKDF2MasterKey(cpassnicryptojni.genPBKDF2MasterKey(passwd, 15));
			
			//0이면 생성 성공. 아닐 경우 생성 실패.
			if(rtVal != 0) System.out.println("pkcs #5 암호화키 생성 실패 in PasswdbasedSNI ");            
		}catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 *
	 * @param svr_ip ip for server
	 * @param app_id app id
	 */
	public void init(String svr_ip, String app_id) {
		// Same steps as init(app_id), but the password comes from app_id plus svr_ip.
		try {
			//서버의 ip와 app_id를 이용하여 password를 생성한다.
			passwd = getPwd(svr_ip, app_id);

			cpassnicryptojni.InitializeAPI();

			//PKCS #5 알고리즘을 이용해 복호화 키값을 생성.
			int rtVal = p5.PNA_genPBKDF2MasterKey(cpassnicryptojni.genPBKDF2MasterKey(passwd, 15));
			
			//0이면 생성 성공. 아닐 경우 생성 실패.
			if(rtVal != 0) System.out.println("pkcs #5 암호화키 생성 실패 in PasswdbasedSNI ");            
		}catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * 소멸자
	 */
	public void fini() {
		// Order matters here: FinalizeAPI must run before the reference is dropped.
		p5 = null;
		cpassnicryptojni.FinalizeAPI();
		cpassnicryptojni = null;
		passwd = null;
	}


	/**
	 * app_id와 sso_url을 이어 붙인 값으로 password를 생성한다.
	 * @param app_id
	 * @return Base64로 encode된 password, 실패 시 빈 문자열
	 */
	private String getPwd(String app_id){
		try{                
			// A null app_id throws NullPointerException, which the catch turns into "".
			if(app_id.equals("") || ledatains.sso_url().equals("")){
				System.out.println("["+getNowTime()+"] PassNiApi Massage: cat't read imfomation from web.xml!!!");
				System.out.println("["+getNowTime()+"] PassNiApi Massage: fail to initialize PassNiApi!!");
				return "";
			}else{
				//app_id와 sso_url을 이용해 password를 생성.
				byte[] passByte = cpassnicryptojni.genPBKDF2MasterKey(app_id+ledatains.sso_url(), 10);            	
				byte[] tempByte = new byte[passByte.length];
				int q = 0;            	
				//0 바이트를 제거하고 앞으로 모은다.
				for(int p = 0; p < passByte.length; p++){
					if(passByte[p]!='\0'){
						tempByte[q] = passByte[p];
						q++;
					}
				}
				//복사하기 위해 다시 정의.
				passByte = new byte[tempByte.length];
				System.arraycopy(tempByte, 0, passByte, 0, tempByte.length);
	            
				//Base64 방식으로 endoding.                                        
				String encPW = cpassnicryptojni.Base64Encode(passByte);                               
				
				return new String(encPW);            
			}
		}catch(Exception e){
			System.out.println("["+getNowTime()+"] PassNiApi Massage: fail to initialize PassNiApi!!");
			return "";
		}
	}
    
	private String getPwd(String svr_ip, String app_id){
		try{                
			// Both values must be non-empty. A null value ends in the catch and returns "".
			if(app_id.equals("") || svr_ip.equals("")){
				System.out.println("["+getNowTime()+"] PassNiApi Massage: cat't read imfomation from web.xml!!!");
				System.out.println("["+getNowTime()+"] PassNiApi Massage: fail to initialize PassNiApi!!");
				return "";
			}else{
				//app_id와 서버 ip를 이용해 password를 생성.
				byte[] passByte = cpassnicryptojni.genPBKDF2MasterKey(app_id+svr_ip, 10);            	
				byte[] tempByte = new byte[passByte.length];
				int q = 0;            	
				//0 바이트를 제거하고 앞으로 모은다.
				for(int p = 0; p < passByte.length; p++){
					if(passByte[p]!='\0'){
						tempByte[q] = passByte[p];
						q++;
					}
				}
				//복사하기 위해 다시 정의.
				passByte = new byte[tempByte.length];
				System.arraycopy(tempByte, 0, passByte, 0, tempByte.length);
	            
				//Base64 방식으로 endoding.                                        
				String encPW = cpassnicryptojni.Base64Encode(passByte);                               
				
				return new String(encPW);            
			}
		}catch(Exception e){
			System.out.println("["+getNowTime()+"] PassNiApi Massage: fail to initialize PassNiApi!!");
			return "";
		}
	}

	public String getNowTime(){
		//현재 시간 정보를 가져오기 위해...
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");            
		return sdf.format(new Date());
	}

	/**
	 * AES 알고리즘 암호화
	 * @param strCrypt plaintext
	 * @return ciphertext
	 * @throws lanmeVoException
	 */
	public byte[] enc(String strCrypt) throws lanmeVoException{
		byte[] encDT = cpassnicryptojni.encAESbyMasterKey(strCrypt.getBytes(), p5.key(), p5.iv(), p5.mac());
		byte[] realEnc = null;
		// Exactly one trailing zero byte is dropped. A 33-byte result ending in 0 returns 32
		// bytes, and an empty result throws ArrayIndexOutOfBoundsException.
		if(encDT[encDT.length-1]=='\0'){
			realEnc = new byte[encDT.length-1];
			System.arraycopy(encDT, 0, realEnc, 0, realEnc.length);
		}else{
			realEnc = new byte[encDT.length];
			System.arraycopy(encDT, 0, realEnc, 0, realEnc.length);            
		}
		return realEnc;
	}

	/**
	 * AES 알고리즘 복호화
	 * @param buff cipertext
	 * @return plaintext
	 * @throws lanmeVoException
	 */
	public String dec(byte[] buff) throws lanmeVoException{
		byte[] origin = null;
		try{
			// This uses the p5 key, iv and mac set by init. Failures and empty plaintext both
			// return "".
			origin = cpassnicryptojni.decAESbyMasterKey(buff, p5.key(), p5.iv(), p5.mac());
			if(origin == null || origin.length == 0){
				return "";
			}else{
				return new String(origin);
			}
		}catch(java.lang.NullPointerException e){

			System.out.println("<in PasswdbasedSNI> NullPointerException!!");
			System.out.println("encrypt data=["+new String(buff)+"]");
			String temp = "";
			for(int p=0; p<buff.length; p++){
				temp += "["+buff[p]+"]";
			}
			System.out.println("encrypto value="+temp);
			//키 자료는 길이만 출력한다.
			System.out.println("key=["+p5.key().length+" bytes]");
			System.out.println("iv=["+p5.iv().length+" bytes]");
			System.out.println("mac=["+p5.mac().length+" bytes]");
			System.out.println("");
			System.out.println(e);
            
			return "";
		}catch(Exception e){
			System.out.println("<in PasswdbasedSNI> nothing return value!!");
			return "";
		}
	}
}
