package com.api.lo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.AgentServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Start-up through the real web.xml: ledata.init() run by the legacy servlet. */
public class StartupTest {

	@Test
	public void startsWithTheRealWebXml() throws Exception {
		AgentServer agent = AgentServer.start(AgentServer.realWebXml());
		try {
			assertEquals(0, ledata.getInstance().ledata_state());
			assertEquals("localhost", ledata.getInstance().sso_url());
			assertEquals("LEGACY02", ledata.getInstance().legc_id());
			assertTrue(agent.get("/SSOLegacyManager").body.contains("cltid is null!!"));
		} finally {
			agent.stop();
		}
	}

	@Test
	public void missingEntryGivesItsStateAndEveryServletAnswersItsMessage() throws Exception {
		String webXml = AgentServer.realWebXml().replaceAll("(?s)<env-entry>\\s*<env-entry-name>ses_name5<.*?</env-entry>", "");
		AgentServer agent = AgentServer.start(webXml);
		try {
			assertEquals(10, ledata.getInstance().ledata_state());
			String msg = "web.xml 파일에서 ses_name5 명을 검색하는데 실패 하였습니다.";
			assertEquals(msg, ledata.getInstance().err_msg());
			for (String servlet : new String[] { "SSOLegacyManager", "SSOInLegacyManager", "SSOOutLegacyManager", "SSOOut2LegacyManager" }) {
				assertTrue(servlet, agent.get("/" + servlet).body.contains(msg));
			}
		} finally {
			agent.stop();
		}
	}

	@Test
	public void emptySsoUrlIsReadFromTheSsoPasSvrFile() throws Exception {
		File hostFile = File.createTempFile("sso_pas_svr", ".txt");
		hostFile.deleteOnExit();
		Files.write(hostFile.toPath(), "sso-from-file\n".getBytes("UTF-8"));
		String webXml = AgentServer.realWebXml()
				.replace("<env-entry-value>localhost</env-entry-value>", "<env-entry-value></env-entry-value>")
				.replace("<env-entry-value>/etc/passni/sso_svr</env-entry-value>", "<env-entry-value>" + hostFile.getPath() + "</env-entry-value>");
		AgentServer agent = AgentServer.start(webXml);
		try {
			assertEquals(0, ledata.getInstance().ledata_state());
			assertEquals("sso-from-file", ledata.getInstance().sso_url());
		} finally {
			agent.stop();
		}
	}
}
