package com.api;

/**
 * Holds one parameter; type 1 carries a caller-given name, type 2 only a value.
 */
public class Parameter {

	/** data type 1: name/value parameter, 2: value only */
	private int type ;

	/** <code>name</code> parameter name. */
	private String name ;

	/** <code>value</code> parameter value. */
	private String value ;

	public Parameter(String in_name,String in_value)
	{
		type = 1;
		name = in_name;
		value = in_value;
	}

	public Parameter(String in_value)
	{
		// Value-only parameters always get the fixed name "filename".
		type = 2;
		value = in_value;
		name = "filename";
	}
	
	public int getType(){
		return this.type;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getValue()
	{
		return this.value;
	}	
	
}
