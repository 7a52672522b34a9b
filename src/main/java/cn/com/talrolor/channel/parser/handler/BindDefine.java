/*
 * Describes one bind field: a key, a type code, a length and a default value, with constant tables
 * for type names and powers of ten.
 */
package cn.com.talrolor.channel.parser.handler;

public class BindDefine {
	public static final int	TYPE_INTEGER		= 0;
	public static final int TYPE_STRING			= 1;
	public static final int TYPE_TIMESTAMP		= 2;
	public static final int TYPE_PHONE_NUMBER	= 3;
	public static final int TYPE_IP_ADDRESS		= 4;
	public static final int TYPE_LONG           = 5;
	public static final String[] TYPE_NAMES = {
		"Integer",
		"String",
		"Timestamp",
        "PhoneNumber",
		"ipAddress",
        "Long"
	};
	/**
	 * Entry i is 10 to the power i cast to int, e.g. entry 3 is 1000.
	 */
	public static final int[] INTEGER_LIMITS = new int[38];
	
	static {
	    for(int i = 0; i < INTEGER_LIMITS.length; i++) {
	        INTEGER_LIMITS[i] = (int)Math.pow(10, i);
        }
    }
	
	private String defaultValue;
	private String key;
	private int    length;
	private int    type;
	
	public BindDefine() { ; }

	public BindDefine(String key, int sqlType, int length) {
		// Delegates to the four-argument form with an empty default value; sqlType is stored as
		// the type code.
		this(key, sqlType, length, "");
	}
	public BindDefine(String key, int type, int length, String defaultValue) {
		this.key = key;
		this.type  = type;
		this.length = length;
		this.defaultValue = defaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("BindDefine { ");
		buf.append("key = ").append(key);
		// type must be 0 to 5 because it indexes TYPE_NAMES; the output looks like "BindDefine {
		// key = id, type = Integer(10) }".
		buf.append(", type = ").append(TYPE_NAMES[type]);
		buf.append('(').append(length).append(')');
		buf.append(" }");
		
		return buf.toString();
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public String getKey() {
		return key;
	}
	
	public int getLength() {
		return length;
	}

	public int getType() {
		return type;
	}
}
