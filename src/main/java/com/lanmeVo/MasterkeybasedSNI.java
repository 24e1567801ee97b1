package com.lanmeVo;

import com.lanmeVo.crypt.jni.CPassNiCryptoJNI;

/**
 * Master key를 이용한 AES 암/복호화를 제공.
 */
public class MasterkeybasedSNI {
	/**
	 * Each instance owns its native object. Pair the constructor's InitializeAPI with fini().
	 */
	int size;
	private CPassNiCryptoJNI aes = new CPassNiCryptoJNI();
	public static final int TYPE_ENC = 1;
	public static final int TYPE_DEC = 0;

	/**
	 * 생성자
	 */
	public MasterkeybasedSNI() {
		//ADI 엔진 사용이 있는 메서드 이므로 intialize 작업을 한다.
		aes.InitializeAPI();
	}

	/**
	 * finalized 메서드
	 */
	public void fini() {
		//ADI 엔진 사용이 있는 메서드 이므로 finalize 작업을 한다.
		aes.FinalizeAPI();
	}

	/**
	 * 서버/클라이언트 구분자로 AES 알고리즘에 적용할 키, IV, MAC 값을 생성하는 메서드
	 * @param svrDT 서버구분자
	 * @param cliDT 클라이언트구분자
	 * @return 생성된 masterKey
	 * @throws lanmeVoException
	 */
	public masterKey getMKey(byte[] svrDT, byte[] cliDT) throws lanmeVoException {
		masterKey mKey = new masterKey();
		// The 0/1 result of set is ignored. Input shorter than 136 bytes leaves mKey with its
		// freshly allocated arrays.
		mKey.set(aes.genMasterKey(svrDT, cliDT));
		return mKey;
	}

	/**
	 * AES 알고리즘 암호화
	 * @param strCrypt 암호화 값
	 * @param mK 키, IV, MAC 값
	 * @return 암호화 값
	 * @throws lanmeVoException
	 */
	public byte[] enc(String strCrypt, masterKey mK) throws lanmeVoException {
		// enc uses the write half of mK, while dec and decBytes use the read half.
		byte[] tempMKey = new byte[mK.getWriteMKey().length];
		byte[] tempIV = new byte[mK.getWriteIV().length];
		// This is sized from the read key but filled from the write key. That holds only while
		// both are the same length, which is 32 in masterKey.
		byte[] temp = new byte[mK.getReadKey().length];
		// The native call receives copies, not the arrays held by mK.
		System.arraycopy(mK.getWriteKey(), 0, temp, 0, mK.getWriteKey().length);
		System.arraycopy(mK.getWriteIV(), 0, tempIV, 0, mK.getWriteIV().length);
		System.arraycopy(mK.getWriteMKey(), 0, tempMKey, 0, mK.getWriteMKey().length);

		return aes.encAESbyMasterKey(strCrypt.getBytes(), temp, tempIV, tempMKey);
	}

	/**
	 * AES 알고리즘 복호화
	 * @param buff 복호화 값
	 * @param mK 키, IV, MAC 값
	 * @return 복호화 값
	 * @throws lanmeVoException
	 */
	public String dec(byte[] buff, masterKey mK) throws lanmeVoException {
		byte[] tempMKey = new byte[mK.getReadMKey().length];
		byte[] tempIV = new byte[mK.getReadIV().length];
		byte[] temp = new byte[mK.getReadKey().length];
		System.arraycopy(mK.getReadKey(), 0, temp, 0, mK.getReadKey().length);
		System.arraycopy(mK.getReadIV(), 0, tempIV, 0, mK.getReadIV().length);
		System.arraycopy(mK.getReadMKey(), 0, tempMKey, 0, mK.getReadMKey().length);

		byte[] origin = null;
		try{
			origin = aes.decAESbyMasterKey(buff, temp, tempIV, tempMKey);
		}catch(java.lang.NullPointerException e){
			System.out.println("<in MasterkeybasedSNI> NullPointerException!!");
			System.out.println("encrypt data=["+new String(buff)+"]");
			String tempStr = "";
			for(int p=0; p<buff.length; p++){
				tempStr += "["+buff[p]+"]";
			}
			System.out.println("encrypto value="+tempStr);
			//키 자료는 길이만 출력한다.
			System.out.println("key=["+temp.length+" bytes]");
			System.out.println("iv=["+tempIV.length+" bytes]");
			System.out.println("mac=["+tempMKey.length+" bytes]");
			System.out.println("");
			System.out.println(e);
			return "";
		}catch(Exception e){
			System.out.println("<in presharedSNI> nothing return value!!");
			return "";
		}
		// A failure and an empty plaintext both return "", so callers cannot tell them apart.
		if(origin == null || origin.length == 0){
			return "";
		}else{
			return new String(origin);
		}
	}

	/**
	 * Same as dec but returns raw bytes. Every failure yields null rather than "".
	 */
	public byte[] decBytes(byte[] buff, masterKey mK) throws lanmeVoException {
		byte[] tempMKey = new byte[mK.getReadMKey().length];
		byte[] tempIV = new byte[mK.getReadIV().length];
		byte[] temp = new byte[mK.getReadKey().length];
		System.arraycopy(mK.getReadKey(), 0, temp, 0, mK.getReadKey().length);
		System.arraycopy(mK.getReadIV(), 0, tempIV, 0, mK.getReadIV().length);
		System.arraycopy(mK.getReadMKey(), 0, tempMKey, 0, mK.getReadMKey().length);

		byte[] origin = null;
		try{
			origin = aes.decAESbyMasterKey(buff, temp, tempIV, tempMKey);
			return origin;
		}catch(java.lang.NullPointerException e){
			System.out.println("<in MasterkeybasedSNI> NullPointerException!!");
			System.out.println("encrypt data=["+new String(buff)+"]");
			String tempStr = "";
			for(int p=0; p<buff.length; p++){
				tempStr += "["+buff[p]+"]";
			}
			System.out.println("encrypto value="+tempStr);
			//키 자료는 길이만 출력한다.
			System.out.println("key=["+temp.length+" bytes]");
			System.out.println("iv=["+tempIV.length+" bytes]");
			System.out.println("mac=["+tempMKey.length+" bytes]");
			System.out.println("");
			System.out.println(e);
			return null;
		}catch(Exception e){
			System.out.println("<in presharedSNI> nothing return value!!");
			return null;
		}
	}
}
