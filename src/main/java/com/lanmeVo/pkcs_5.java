package com.lanmeVo;

/**
 * PKCS #5 알고리즘으로 생성된 키, iv, mac 값 관리
 */
public class pkcs_5 {
	private byte[] key; 
	private byte[] iv;
	private byte[] mac;
        
	/**
	 * 생성자
	 */
	public pkcs_5(){
		// The sizes fix the layout that PNA_genPBKDF2MasterKey expects: key 32, iv 16, mac 20.
		key = new byte[32];
		iv = new byte[16];
		mac = new byte[20];        
	}
        
	/**
	 * password 변환에 의해 나온 결과 값을 변수에 매핑하는 메서드
	 * @param RtnVal 결과값
	 * @return 0 : 성공
	 */
	public int PNA_genPBKDF2MasterKey(byte[] RtnVal){
		//결과값을 키(32), iv(16), mac(20) 순서로 변수에 셋팅.
		System.arraycopy(RtnVal, 0, key, 0, 32);
		// RtnVal needs at least 68 bytes. With 40 bytes the key is copied and this copy then
		// throws ArrayIndexOutOfBoundsException.
		System.arraycopy(RtnVal, 32, iv, 0, 16);
		System.arraycopy(RtnVal, 48, mac, 0, 20);
		return 0;
	}
        
	/**
	 * 생성된 암호화 키 값을 return.
	 * @return 생성된 암호화 키 값
	 */
	public byte[] key(){
		// Returns the internal array itself, so callers share and can alter it.
		return key;
	}
        
	/**
	 * 생성된 암호화 iv 값을 return.
	 * @return 생성된 암호화 iv 값
	 */
	public byte[] iv(){
		return iv;
	}
        
	/**
	 * 생성된 MAC 값을 return.
	 * @return MAC 값
	 */
	public byte[] mac(){
		return mac;
	}
}
