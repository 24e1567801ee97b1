package com.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.api.AgentServer.Reply;
import com.lanmeVo.PasswdbasedSNI;

import java.net.URLEncoder;

import org.junit.ClassRule;
import org.junit.Test;

/** Logins whose master key comes from the SSO server: SSOLegacyManager and SSOInLegacyManager. */
public class LoginTest {
	private static final String VALUES = "&mac=00-11-22-33-44-55&argv1=hong&argv2=%ED%99%8D%EA%B8%B8%EB%8F%99&argv3=D01&argv4=A&argv5=hong%40example.com";

	@ClassRule
	public static AgentServer agent = new AgentServer();

	private static void assertShowsValues(String page, String as) {
		assertTrue(page, page.contains(as + " user_id = hong"));
		assertTrue(page, page.contains(as + " user_name = 홍길동"));
		assertTrue(page, page.contains(as + " dept_code = D01"));
		assertTrue(page, page.contains(as + " user_grade = A"));
		assertTrue(page, page.contains(as + " user_email = hong@example.com"));
	}

	@Test
	public void oneStepLoginForEitherAppIdRedirectsWithTheSessionValues() throws Exception {
		for (String appId : new String[] { "LEGACY01", "LEGACY02" }) {
			agent.newBrowser();
			Reply reply = agent.get("/SSOLegacyManager?" + AgentServer.sso("/login?legID=" + appId + VALUES));
			assertEquals(reply.body, 302, reply.status);
			assertTrue(reply.location, reply.location.endsWith("/index.jsp"));
			assertShowsValues(agent.get("/index.jsp").body, "session");
		}
	}

	@Test
	public void oneStepLoginErrors() throws Exception {
		assertTrue(agent.get("/SSOLegacyManager?argv1=x").body.contains("cltid is null!!"));

		PasswdbasedSNI passwdbased = new PasswdbasedSNI();
		passwdbased.init("localhost", "LEGACY01");
		String unknown = URLEncoder.encode(new String(passwdbased.enc("00-11-22-33-44-55 never logged in")), "UTF-8");
		Reply reply = agent.get("/SSOLegacyManager?cltid=" + unknown + "&app_id=LEGACY01");
		assertTrue(reply.body, reply.body.contains("failed to receive master key data from sso server!!"));

		String line = AgentServer.sso("/login?legID=LEGACY01" + VALUES);
		reply = agent.get("/SSOLegacyManager?" + line + "&link_page=http://elsewhere.example/steal.jsp");
		assertEquals(302, reply.status);
		assertTrue(reply.location, reply.location.endsWith("/index.jsp"));
	}

	@Test
	public void twoStepLoginForwardsWithTheValuesAsParameters() throws Exception {
		String line = AgentServer.sso("/login?legID=LEGACY01" + VALUES);
		agent.newBrowser();
		Reply first = agent.get("/SSOInLegacyManager;it's?" + line);
		assertNotNull(first.body, AgentServer.timeStamp(first));
		assertTrue(first.body, first.body.contains("<form name='checkMacForm' method='post' action='/SSOInLegacyManager;it&#39;s'>"));

		Reply reply = agent.twoStep("SSOInLegacyManager", line, "");
		assertEquals(200, reply.status);
		assertShowsValues(reply.body, "parameter");
	}

	@Test
	public void twoStepLoginErrors() throws Exception {
		String line = AgentServer.sso("/login?legID=LEGACY02" + VALUES);
		agent.firstStep("SSOInLegacyManager", line);
		assertTrue(agent.send("/SSOInLegacyManager", "q=bm90IHRoZSBoYXNo").body.contains("invalid q value !!"));

		agent.firstStep("SSOInLegacyManager", line);
		assertTrue(agent.send("/SSOInLegacyManager", "").body.contains("q value is null!!"));

		Reply reply = agent.twoStep("SSOInLegacyManager", line, "&link_page=/WEB-INF/web.xml");
		assertFalse(reply.body, reply.body.contains("env-entry"));
		assertShowsValues(reply.body, "parameter");
	}
}
