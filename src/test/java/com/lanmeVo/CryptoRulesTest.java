package com.lanmeVo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The com.lanmeVo rules that the servlets rest on. */
public class CryptoRulesTest {

	private static PasswdbasedSNI passwdbased(String svrIp, String appId) throws Exception {
		PasswdbasedSNI sni = new PasswdbasedSNI();
		sni.init(svrIp, appId);
		return sni;
	}

	@Test
	public void passwdbasedTextReadsBackOnlyUnderItsOwnAppIdAndUnaltered() throws Exception {
		byte[] enc = passwdbased("localhost", "LEGACY01").enc("00-11-22-33-44-55 login");
		assertEquals("00-11-22-33-44-55 login", passwdbased("localhost", "LEGACY01").dec(enc));
		assertEquals("", passwdbased("localhost", "LEGACY02").dec(enc));
		assertEquals("", passwdbased("sso2.example", "LEGACY01").dec(enc));
		byte[] altered = enc.clone();
		altered[3] = (byte) (altered[3] == 'A' ? 'B' : 'A');
		assertEquals("", passwdbased("localhost", "LEGACY01").dec(altered));
	}

	@Test
	public void masterKeyTextsReadBackOnTheOtherSideThroughReverseKey() throws Exception {
		MasterkeybasedSNI sni = new MasterkeybasedSNI();
		masterKey server = sni.getMKey("localhost".getBytes(), "00-11-22-33-44-55".getBytes());
		masterKey agent = new masterKey();
		assertEquals(1, agent.set(new reverseKey(server).getmasterK()));

		byte[] enc = sni.enc("hong", server);
		assertEquals("hong", sni.dec(enc, agent));
		assertArrayEquals("hong".getBytes(), sni.decBytes(enc, agent));
		// the agent's read MAC key is the server's write MAC key, which the PassNi hash uses
		assertArrayEquals(server.getWriteMKey(), agent.getReadMKey());

		masterKey other = sni.getMKey("localhost".getBytes(), "00-11-22-33-44-55".getBytes());
		assertEquals("", sni.dec(enc, other));
		assertNull(sni.decBytes(enc, other));
	}

	@Test
	public void shortMasterKeySourceIsRefusedAndLogged() throws Exception {
		File log = File.createTempFile("lanmeVo", ".log");
		log.deleteOnExit();
		lanmeVoException.openLogfile(log.getPath());
		try {
			assertEquals(0, new masterKey().set(new byte[135]));
			assertEquals(0, new masterKey().set("1,2,3"));
		} finally {
			lanmeVoException.closeLogfile();
		}
		String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(logged, logged.contains("Invalid string length (135)"));
		assertTrue(logged, logged.contains("Invalid string length (5)"));
	}

	@Test
	public void base64CoderRoundTripsAndMapsEmptyToEmpty() {
		assertEquals("한글 text", new String(Base64Coder.decode(Base64Coder.encode("한글 text".getBytes()))));
		assertEquals("", Base64Coder.encode(""));
		assertEquals("", Base64Coder.decode(""));
		assertNull(Base64Coder.B64Dec(""));
	}
}
