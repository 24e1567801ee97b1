package com.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.AgentServer.Reply;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.ClassRule;
import org.junit.Test;

/** Two-step logins whose master key comes from the request: SSOOutLegacyManager and SSOOut2LegacyManager; and every two-step servlet under users at once. */
public class OutLoginTest {
	private static final String VALUES = "&mac=0A-1B-2C-3D-4E-5F&argv1=kim&argv2=%EA%B9%80&argv5=kim%40example.com";

	@ClassRule
	public static AgentServer agent = new AgentServer();

	@Test
	public void outForwardsWithTheValuesAsParameters() throws Exception {
		Reply reply = agent.twoStep("SSOOutLegacyManager", AgentServer.sso("/login?legID=LEGACY01" + VALUES), "");
		assertEquals(200, reply.status);
		assertTrue(reply.body, reply.body.contains("parameter user_id = kim"));
		assertTrue(reply.body, reply.body.contains("parameter user_name = 김"));
		assertTrue(reply.body, reply.body.contains("parameter user_email = kim@example.com"));
	}

	@Test
	public void out2RedirectsWithTheValuesAndLocGovCodeInTheSession() throws Exception {
		String line = AgentServer.sso("/login?legID=LEGACY02" + VALUES);
		Reply reply = agent.twoStep("SSOOut2LegacyManager", line, "&sso_loc_gov_cd=4113");
		assertEquals(reply.body, 302, reply.status);
		assertTrue(reply.location, reply.location.endsWith("/index.jsp"));
		String page = agent.get("/index.jsp").body;
		assertTrue(page, page.contains("session sso_loc_gov_cd = 4113"));
		assertTrue(page, page.contains("session user_id = kim"));
		assertTrue(page, page.contains("session user_name = 김"));
		assertTrue(page, page.contains("session user_email = kim@example.com"));
	}

	@Test
	public void usersLoggingInAtOnceEachGetTheirOwnValues() throws Exception {
		ExecutorService browsers = Executors.newFixedThreadPool(40);
		try {
			for (final String servlet : new String[] { "SSOInLegacyManager", "SSOOutLegacyManager", "SSOOut2LegacyManager" }) {
				List<Future<String>> pages = new ArrayList<Future<String>>();
				final CyclicBarrier atOnce = new CyclicBarrier(40);
				for (int i = 10; i < 50; i++) {
					final String line = AgentServer.sso("/login?legID=LEGACY01&mac=0A-1B-2C-3D-4E-" + i + "&argv1=user" + i);
					pages.add(browsers.submit(new Callable<String>() {
						public String call() throws Exception {
							atOnce.await();
							Reply reply = agent.twoStep(servlet, line, "");
							return reply.status == 302 ? agent.get("/index.jsp").body : reply.body;
						}
					}));
				}
				for (int i = 10; i < 50; i++) {
					String page = pages.get(i - 10).get();
					assertTrue(servlet + page, page.contains(" user_id = user" + i + "<"));
				}
			}
		} finally {
			browsers.shutdown();
		}
	}

	@Test
	public void keysBoundToAnotherServerNeedItsSvrIp() throws Exception {
		String line = AgentServer.sso("/login?legID=LEGACY01&svr_ip=sso2.example" + VALUES);
		Reply reply = agent.twoStep("SSOOut2LegacyManager", line, "&svr_ip=sso2.example");
		assertEquals(reply.body, 302, reply.status);
		assertTrue(agent.get("/index.jsp").body.contains("session user_id = kim"));

		reply = agent.twoStep("SSOOutLegacyManager", line, "");
		assertTrue(reply.body, reply.body.contains("failed to read master key data!!"));
	}

	@Test
	public void outLoginErrors() throws Exception {
		String line = AgentServer.sso("/login?legID=LEGACY01" + VALUES);
		agent.newBrowser();
		String noKey = line.replaceAll("&SSOMasterKey=[^&]*", "");
		assertTrue(agent.get("/SSOOutLegacyManager?" + noKey).body.contains("SSOMasterKey is null!!"));

		Reply reply = agent.twoStep("SSOOutLegacyManager", noKey + "&SSOMasterKey=bm90IGEga2V5", "");
		assertTrue(reply.body, reply.body.contains("failed to read master key data!!"));

		agent.firstStep("SSOOut2LegacyManager", line);
		assertTrue(agent.send("/SSOOut2LegacyManager", "q=bm90IHRoZSBoYXNo").body.contains("invalid q value !!"));

		reply = agent.twoStep("SSOOutLegacyManager", line, "&link_page=/WEB-INF/web.xml");
		assertFalse(reply.body, reply.body.contains("env-entry"));
		assertTrue(reply.body, reply.body.contains("parameter user_id = kim"));
		reply = agent.twoStep("SSOOut2LegacyManager", line, "&link_page=http://elsewhere.example/x.jsp");
		assertTrue(reply.location, reply.location.endsWith("/index.jsp"));
	}
}
