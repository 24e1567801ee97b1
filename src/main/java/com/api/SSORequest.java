package com.api;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrapper class, It construct with HttpServletRequest.
 * It keeps its own parameter list, filled from the wrapped request,
 * to which further parameters can be added.
 * 
 */
public class SSORequest extends HttpServletRequestWrapper {
	private HttpServletRequest req;
	/**
	 * Keeps insertion order and allows duplicates. requestNames holds the names copied from the
	 * wrapped request that no value has replaced yet.
	 */
	private ArrayList	parameters = new ArrayList();
	private HashSet		requestNames = new HashSet();
	private String		encoding;
	boolean debug;
	
	/**
	 * Default constructor
	 */
	public SSORequest(HttpServletRequest req,boolean debug) {
		super(req);
		this.req=req;
		this.debug = debug;
		parameters.clear();
		// Used only by addUrlEncoded for decoding.
		encoding = req.getCharacterEncoding();
		if (encoding == null) {
			encoding = "EUC-KR";
		}
		makeParameters();
	}
	
	/**
	 * Copy the parameters of the wrapped httpServletRequest.
	 */
	private void makeParameters() {
		Enumeration enumeration = req.getParameterNames();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			String[] values = req.getParameterValues(key);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					parameters.add(new Parameter(key, values[i]));
				}
			}
			// The name is recorded even when getParameterValues returned null.
			requestNames.add(key);
		}
	}
	
	/**
	 * Remove every parameter with the given name.
	 */
	private void removeParameters(String name) {
		// Goes backwards so that removals don't shift entries not yet visited.
		for (int i = parameters.size() - 1; i >= 0; i--) {
			Parameter p = (Parameter) parameters.get(i);
			if (name.equals(p.getName())) {
				parameters.remove(i);
			}
		}
	}
	
	
	/**
	 * Return the list of Parameter which added
	 * @return ArrayList Parameter.
	 */
	public ArrayList getParametors() {
		// Returns the live list, so changes to it change this wrapper.
		return parameters;
	}
	
	/**
	 * add urlEncoded Param
	 * @param String post query string
	 */
	public void addUrlEncoded(String text) {
		if (text == null) return;
	
		// flag 0 means reading a name and flag 1 a value. "a=1&b&c=" gives (a,"1"), (b,""),
		// (c,""). Empty segments such as "&&" are skipped.
		int flag = 0;
		int startPos = -1;
		String name = null;
		String value = null;
		
		try {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (startPos == -1) startPos = i;
				if (flag == 0) {
					if (c == '=') {
						name = URLDecoder.decode(text.substring(startPos, i), encoding);
						flag = 1;
						startPos = -1;
					} else if (c == '&') {
						if (i > startPos) addParameter(URLDecoder.decode(text.substring(startPos, i), encoding), "");
						startPos = -1;
					}
				} else {
					if (c == '&') {
						value = URLDecoder.decode(text.substring(startPos, i), encoding);
						addParameter(name, value);
						flag = 0;
						startPos = -1;
					}
				}
			}
			if (flag == 1) {
				value = "";
				if (startPos != -1) value = URLDecoder.decode(text.substring(startPos), encoding);
				addParameter(name, value);
			} else if(startPos != -1) {
				name = URLDecoder.decode(text.substring(startPos), encoding);
				addParameter(name, "");
			}
		} catch (Exception e) {
			// A decoding error drops the rest of the text, but pairs added before it stay.
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * add post Param
	 * @param String post query string
	 */
	public void addPostParam(String text) {
		if (text == null) return;
	
		int flag = 0;
		int startPos = -1;
		String name = null;
		String value = null;
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (startPos == -1) startPos = i;
			if (flag == 0) {
				if (c == '=') {
					name = text.substring(startPos, i);
					flag = 1;
					startPos = -1;
				} else if (c == '&') {
					if (i > startPos) addParameter(text.substring(startPos, i), "");
					startPos = -1;
				}
			} else {
				if (c == '&') {
					value = text.substring(startPos, i);
					addParameter(name, value);
					flag = 0;
					startPos = -1;
				}
			}
		}
		if (flag == 1) {
			value = "";
			if (startPos != -1) value = text.substring(startPos);
			addParameter(name, value);
		} else if(startPos != -1) {
			name = text.substring(startPos);
			addParameter(name, "");
		}
	}

	/**
	 * add an name and req parameter.
	 * @param String name
	 * @param String value
	 */
	public void addParameter(String name, String value) {
		// Only the first add for an original name removes its old values. Later adds with that
		// name append.
		if (name != null && requestNames.remove(name)) {
			removeParameters(name);
		}
		parameters.add(new Parameter(name, value));
	}

	/**
	 * add an req parameter.
	 * 
	 * @param String value
	 */
	public void addParameter(String value) {
		parameters.add(new Parameter(value));
	}

	/**
	 * add an name and req parameter.
	 * 
	 * @param String name
	 * @param String[] values
	 */
	public void addParameter(String name, String values[]) {
		// A null array throws NullPointerException.
		for (int i = 0; i < values.length; i++) {
			addParameter(name, values[i]);
		}
	}
	
	/**
	 * get parameter names
	 * @return enumeration
	 */
	public Enumeration getParameterNames() {	
		// Names appear once and in no particular order. Hashtable rejects null keys and values, so
		// a Parameter with a null name or value makes this throw.
		Hashtable parameterNames = new Hashtable();
		Parameter p;
		for (int i = 0, n = parameters.size(); i < n; i++) {
			p = (Parameter) parameters.get(i);
			parameterNames.put(p.getName(), p.getValue());
		}
		return parameterNames.keys();
	}

	/**
	 * get parameter VAlues
	 * @return String[] parameter values, or null if there are none
	 */
	public String[] getParameterValues(String name) {
		// Counts first, then fills, keeping the order of addition. Returns null when no parameter
		// matches.
		int count = 0;
		Parameter p;
		for (int i = 0, n = parameters.size(); i < n; i++) {
			p = (Parameter) parameters.get(i);
			if (p.getName().compareTo(name) == 0) count++;
		}
		
		if (count == 0) return null;
		String[] values = new String[count];
		count = 0;
		for (int i = 0, n = parameters.size(); i < n; i++) {
			p = (Parameter) parameters.get(i);
			if (p.getName().compareTo(name) == 0) {
				values[count++] = p.getValue();
			}
		}
		return values;
	}

	/**
	 * get parameter Parameter
	 * @return String first value of the parameter, or null
	 */
	public String getParameter(String name) {
		Parameter p;
		for (int i = 0, n = parameters.size(); i < n; i++) {
			p = (Parameter) parameters.get(i);
			// Returns the first match, which is the replacement value once a request name has been
			// overridden.
			if (p.getName().compareTo(name) == 0) return p.getValue();
		}
		return null;
	}
	/**
	 * check  parameter Parameter
	 * @return boolean true if the parameter exists
	 */
	public boolean checkParameterReg(String name) {
		Parameter p;
		for (int i = 0, n = parameters.size(); i < n; i++) {
			p = (Parameter) parameters.get(i);
			if (p.getName().compareTo(name) == 0) return true;
		}
		return false;
	}
	/**
	 * get parameter Map
	 * @return Map parameter 
	 */
	public Map getParameterMap() {
		HashMap map = new HashMap();
		Parameter p;
		for (int i = 0, n = parameters.size(); i < n; i++) {
			p = (Parameter) parameters.get(i);
			// Each name is mapped once, to all its values.
			if (!map.containsKey(p.getName())) map.put(p.getName(), getParameterValues(p.getName()));
		}
		return map;
	}

	
}
