/*
 * Holds a write set and a read set, each a key (32 bytes), IV (16) and MAC key (20), filled from
 * one 136-byte block given as raw bytes or as comma-separated numbers, and turns them back into
 * that comma form. The write set fills offsets 0 to 67 and the read set 68 to 135.
 */
package com.lanmeVo;

import java.util.StringTokenizer;

/**
 *  키와 iv, mac값을 한 번에 관리할 수 있게 클래스화한 클래스.
 */
public class masterKey {
	byte[] rkey;
	byte[] riv;
	byte[] rmkey;
	byte[] wkey;
	byte[] wiv;
	byte[] wmkey;
	byte[] masterK;

	public masterKey(){
		rkey = new byte[32];
		riv = new byte[16];
		rmkey = new byte[20];
		wkey = new byte[32];
		wiv = new byte[16];
		wmkey = new byte[20];        
	}
        
	/**
	 * Returns 1 after copying, or 0 when the block is too short.
	 */
	public int set(byte[] source) throws lanmeVoException {
		try {
			// The exception is thrown and caught right here, so the caller sees 0 and the printed
			// message, and the arrays keep their earlier contents.
			if (source.length < 136) {
				throw new lanmeVoException("Invalid string length (" + source.length + "). MUST great then 136.");                
			}
			System.arraycopy(source, 0, wkey, 0, 32);
			System.arraycopy(source, 32, wiv, 0, 16);
			System.arraycopy(source, 48, wmkey, 0, 20);
			System.arraycopy(source, 68, rkey, 0, 32);
			System.arraycopy(source, 100, riv, 0, 16);
			System.arraycopy(source, 116, rmkey, 0, 20);
		}catch(lanmeVoException e) {
			e.print();
			return 0;
		}
		return 1;
	}
        
	public int set(String source) throws lanmeVoException {
		try {
			if (source.length() < 136) {
				throw new lanmeVoException("Invalid string length (" + source.length() + "). MUST great then 68.");                
			}
			StringTokenizer sr = new StringTokenizer(source, ",");
			String tempSk = "";
			byte[] intra_sr = new byte[sr.countTokens()];
			int count = 0;
			while (sr.hasMoreTokens()) {
				tempSk = sr.nextToken();
				// Each token is parsed as a long and narrowed to its low byte, so "244" and "-12"
				// both become the byte -12.
				intra_sr[count++] = (byte) Long.parseLong(tempSk);
			}
			System.arraycopy(intra_sr, 0, wkey, 0, 32);
			System.arraycopy(intra_sr, 32, wiv, 0, 16);
			System.arraycopy(intra_sr, 48, wmkey, 0, 20);
			System.arraycopy(intra_sr, 68, rkey, 0, 32);
			System.arraycopy(intra_sr, 100, riv, 0, 16);
			System.arraycopy(intra_sr, 116, rmkey, 0, 20);
		}catch(lanmeVoException e) {
			e.print();
			return 0;
		}
		return 1;
	}

	/**
	 * The getters return the internal arrays themselves, so a caller's changes alter this key.
	 */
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
	 * Writes the write set, then the read set, each byte as a signed decimal followed by a comma,
	 * giving 136 numbers and a trailing comma in the order set(String) reads back.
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
