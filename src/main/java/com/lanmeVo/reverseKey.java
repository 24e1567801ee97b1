/*
 * Views a masterKey with its sides swapped: the read accessors give the source's write key, IV and
 * MAC key, and the write accessors give its read ones.
 */
package com.lanmeVo;

/**
 * masterKey의 읽기/쓰기 키와 iv, mac값을 서로 바꾸어 관리하는 클래스.
 */
public class reverseKey {
	byte[] rkey; 
	byte[] riv;
	byte[] rmkey;
	byte[] wkey; 
	byte[] wiv;
	byte[] wmkey;
	byte[] masterK; 

	/**
	 * The arrays are shared with mKey, not copied, so a later set on mKey shows through here.
	 */
	public reverseKey(masterKey mKey){
		wkey = mKey.getReadKey();
		wiv = mKey.getReadIV();
		wmkey=mKey.getReadMKey();
		rkey = mKey.getWriteKey();
		riv = mKey.getWriteIV();
		rmkey=mKey.getWriteMKey();
	}
        
	public byte[] getReadKey(){
		return rkey;
	}
	
	public byte[] getReadIV(){
		return riv;
	}
    
	public byte[] getReadMKey(){
		return rmkey;
	}
	
	public byte[] getWriteKey(){
		return wkey;
	}
    
	public byte[] getWriteIV(){
		return wiv;
	}
    
	public byte[] getWriteMKey(){
		return wmkey;
	}

	/**
	 * Emits this object's write set first, which is the source's read set, so passing the result
	 * to set(String) on a new masterKey gives the swapped key.
	 */
	public String getmasterK(){
		String rVal = "";
		for(int p=0; p<wkey.length; p++){
			rVal += wkey[p]+",";
		}
		for(int p=0; p<wiv.length; p++){
			rVal += wiv[p]+",";
		}
		for(int p=0; p<wmkey.length; p++){
			rVal += wmkey[p]+",";
		}
		for(int p=0; p<rkey.length; p++){
			rVal += rkey[p]+",";
		}
		for(int p=0; p<riv.length; p++){
			rVal += riv[p]+",";
		}
		for(int p=0; p<rmkey.length; p++){
			rVal += rmkey[p]+",";
		}        
		return rVal;
	}
}
