package com.api;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

import standin.SSOServer;

/**
 * Deploys src/main/webapp in Jetty 9.4 with JNDI and JSP, as jetty:run does, and talks to it as a browser.
 * As a class rule, it also runs the SSO server stand-in at web.xml's sso_url and sso_port.
 */
public class AgentServer extends ExternalResource {
	private static final String WEB_XML = "src/main/webapp/WEB-INF/web.xml";
	/** web.xml's sso_port */
	private static final int SSO_PORT = 9090;
	private static final Pattern TIME_STAMP = Pattern.compile("GetMacNTimeHash\\('(\\d+)'\\)");
	private final Server server = new Server(0);
	/** the session cookie: each thread is a browser of its own */
	private final ThreadLocal<String> cookie = new ThreadLocal<String>();
	private SSOServer sso;

	/** the answer to one request: status, Location header and the EUC-KR body */
	public static class Reply {
		public int status;
		public String location;
		public String body;
	}

	public static String realWebXml() throws Exception {
		return new String(Files.readAllBytes(Paths.get(WEB_XML)), "UTF-8");
	}

	public static AgentServer start(String webXml) throws Exception {
		AgentServer agent = new AgentServer();
		agent.deploy(webXml);
		return agent;
	}

	@Override
	protected void before() throws Exception {
		sso = new SSOServer(SSO_PORT, "localhost");
		sso.start();
		deploy(realWebXml());
	}

	@Override
	protected void after() {
		try {
			stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			sso.stop();
		}
	}

	private void deploy(String webXml) throws Exception {
		Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
		classes.addAfter(FragmentConfiguration.class.getName(), EnvConfiguration.class.getName(), PlusConfiguration.class.getName());
		classes.addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		File descriptor = File.createTempFile("web", ".xml");
		descriptor.deleteOnExit();
		Files.write(descriptor.toPath(), webXml.getBytes("UTF-8"));
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setDescriptor(descriptor.getPath());
		server.setHandler(context);
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** forgets the session cookie, as a new browser */
	public void newBrowser() {
		cookie.remove();
	}

	public Reply get(String pathAndQuery) throws Exception {
		return send(pathAndQuery, null);
	}

	/** a GET, or a form POST when body is not null, in this browser's session */
	public Reply send(String pathAndQuery, String body) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
		con.setInstanceFollowRedirects(false);
		if (cookie.get() != null) con.setRequestProperty("Cookie", cookie.get());
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		Reply reply = new Reply();
		reply.status = con.getResponseCode();
		reply.location = con.getHeaderField("Location");
		String setCookie = con.getHeaderField("Set-Cookie");
		if (setCookie != null) cookie.set(setCookie.split(";")[0]);
		InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; in != null && (n = in.read(chunk)) > 0;) buf.write(chunk, 0, n);
		reply.body = new String(buf.toByteArray(), Charset.forName("EUC-KR"));
		return reply;
	}

	/** one line from the SSO server stand-in, at web.xml's sso_url and sso_port */
	public static String sso(String pathAndQuery) throws Exception {
		InputStream in = new URL("http://localhost:" + SSO_PORT + pathAndQuery).openStream();
		String line = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
		in.close();
		return line;
	}

	/** both steps of a two-step login in a new browser session, q being what the PassNi control gives */
	public Reply twoStep(String servlet, String loginLine, String extra) throws Exception {
		String ts = firstStep(servlet, loginLine + extra);
		String q = sso("/passni?" + loginLine.substring(0, loginLine.indexOf('&')) + "&time_stamp=" + ts);
		return send("/" + servlet, "q=" + URLEncoder.encode(q, "UTF-8"));
	}

	/** the first step in a new browser session; answers the time stamp that the page hands PassNi */
	public String firstStep(String servlet, String query) throws Exception {
		newBrowser();
		return timeStamp(get("/" + servlet + "?" + query));
	}

	public static String timeStamp(Reply page) {
		Matcher m = TIME_STAMP.matcher(page.body);
		return m.find() ? m.group(1) : null;
	}
}
