package com.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The parameter rules of the wrapper that the In/Out servlets forward to link_page. */
public class SSORequestTest {

	/** a request that carries q=1 and a=x&a=y, and names no charset (so EUC-KR) */
	private static SSORequest wrap() {
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(SSORequestTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getParameterNames")) return Collections.enumeration(java.util.Arrays.asList("q", "a"));
						if (m.getName().equals("getParameterValues")) return args[0].equals("q") ? new String[] { "1" } : new String[] { "x", "y" };
						return null;
					}
				});
		return new SSORequest(req, true);
	}

	@Test
	public void addedParametersReplaceTheRequestsOnceAndThenAccumulate() {
		SSORequest r = wrap();
		assertArrayEquals(new String[] { "x", "y" }, r.getParameterValues("a"));
		r.addParameter("a", "z");
		assertArrayEquals(new String[] { "z" }, r.getParameterValues("a"));
		r.addParameter("a", "w");
		assertArrayEquals(new String[] { "z", "w" }, r.getParameterValues("a"));
		r.addParameter("user_id", new String[] { "hong", "kim" });
		assertEquals("hong", r.getParameter("user_id"));
		assertEquals("1", r.getParameter("q"));
		assertNull(r.getParameter("none"));
		assertNull(r.getParameterValues("none"));
		assertTrue(r.checkParameterReg("user_id"));
		assertFalse(r.checkParameterReg("none"));
		assertEquals(new HashSet<String>(java.util.Arrays.asList("q", "a", "user_id")), new HashSet<Object>(Collections.list(r.getParameterNames())));
		Map map = r.getParameterMap();
		assertArrayEquals(new String[] { "1" }, (String[]) map.get("q"));
		assertArrayEquals(new String[] { "z", "w" }, (String[]) map.get("a"));
	}

	@Test
	public void urlEncodedTextIsDecodedInTheRequestsCharsetAndPostTextKeptAsItIs() {
		SSORequest r = wrap();
		r.addUrlEncoded("mid&q=%C7%D1+2&empty=&flag");
		assertArrayEquals(new String[] { "한 2" }, r.getParameterValues("q"));
		assertEquals("", r.getParameter("mid"));
		assertEquals("", r.getParameter("empty"));
		assertEquals("", r.getParameter("flag"));

		r = wrap();
		r.addPostParam("mid&q=a+b%2C&last=v");
		assertEquals("", r.getParameter("mid"));
		assertEquals("a+b%2C", r.getParameter("q"));
		assertEquals("v", r.getParameter("last"));
	}
}
