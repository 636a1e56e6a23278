/*
 * Holds a function text that acts as a template whose placeholders are filled from the caller and
 * user fields. getReplacedFunctiontext runs the template through replaceFunctiontext once per
 * placeholder key. Each pass strips tabs and line breaks and substitutes both a plain form and a
 * URL-encoded form of the value. Both constructors set every string field to the empty string, so
 * a fresh instance holds no nulls, and clone makes a deep copy through serialization.
 */
package de.galvimex.starface.persistence.databean.config;

import de.starface.core.component.security.authentication.digest.ConcurrentMessageDigest;
import de.starface.core.component.security.authentication.digest.MD5Encoder;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

import org.apache.commons.lang3.SerializationUtils;

public class CallmanagerFunction implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	private int id;
	private String functiontext;
	private boolean isLink;
	
	private String callername;
	private String callnumber;
	
	private String login;
	private String password;
	private String email;
	private String firstname;
	private String lastname;
	
	public CallmanagerFunction()
	{
		super();
		id = 0;
		functiontext = "";
		isLink = false;
		
		callername = "";
		callnumber = "";
		
		login = "";
		password = "";
		email = "";
		firstname = "";
		lastname = "";
	}
	
	public CallmanagerFunction(int theId, String theFunctiontext, boolean theIsLink)
	{
		super();
		id = theId;
		functiontext = theFunctiontext;
		isLink = theIsLink;
		
		callername = "";
		callnumber = "";
		
		login = "";
		password = "";
		email = "";
		firstname = "";
		lastname = "";	
	}	

	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	public String getCallername()
	{
		return callername;
	}

	public void setCallername(String callername)
	{
		this.callername = callername;
	}

	public String getCallnumber()
	{
		return callnumber;
	}

	public void setCallnumber(String callnumber)
	{
		this.callnumber = callnumber;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getFirstname()
	{
		return firstname;
	}

	public void setFirstname(String firstname)
	{
		this.firstname = firstname;
	}

	public String getLastname()
	{
		return lastname;
	}

	public void setLastname(String lastname)
	{
		this.lastname = lastname;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getFunctiontext()
	{
		return functiontext;
	}

	public void setFunctiontext(String functiontext)
	{
		this.functiontext = functiontext;
	}

	public boolean isLink()
	{
		return isLink;
	}

	public void setLink(boolean isLink)
	{
		this.isLink = isLink;
	}
	
	/**
	 * For a key such as CALLNUMBER, this replaces %CALLNUMBER% with the raw value and
	 * %URLCALLNUMBER% with the form-URL-encoded value. For example, the value +49 1 turns
	 * %URLCALLNUMBER% into %2B49+1. The key is used inside a regex, which works because the keys
	 * passed in are plain upper-case words.
	 */
	private String replaceFunctiontext(String ft, String regex, String replacement)
	{
		String urlpattern = "URL";
		String prefix = "%";
		
		// Trimming and removal of tabs and line breaks happen on every pass, even when the value
		// is empty.
		ft = ft.trim().replaceAll("[\t\r\n]+", ""); //remove tabs and line breaks from functiontext	

		// An empty value leaves its placeholders in the text as they are; a null value throws
		// here.
		if( !replacement.isEmpty())
		{
			// quoteReplacement keeps a dollar sign or backslash in the value from being read as a
			// group reference. The encoded form needs no quoting because URLEncoder escapes both
			// characters.
			ft = ft.replaceAll(prefix + regex + prefix, Matcher.quoteReplacement(replacement));
			ft = ft.replaceAll(prefix + urlpattern + regex + prefix, URLEncoder.encode(replacement, StandardCharsets.UTF_8));
		}

		return ft;
	}
		
	public String getReplacedFunctiontext()
	{
		String ret = functiontext;
				
		ret = replaceFunctiontext(ret, "CALLERNAME", callername);
		ret = replaceFunctiontext(ret, "CALLNUMBER", callnumber);
		ret = replaceFunctiontext(ret, "LOGIN", login);
		// The password is not inserted as typed: its MD5 digest is encoded first, and that string
		// fills both %PASSWORD% and %URLPASSWORD%. A null password throws at getBytes.
		ret = replaceFunctiontext(ret, "PASSWORD", MD5Encoder.encode(ConcurrentMessageDigest.digestMD5(password.getBytes())));
		ret = replaceFunctiontext(ret, "EMAIL", email);
		ret = replaceFunctiontext(ret, "FIRSTNAME", firstname);
		ret = replaceFunctiontext(ret, "LASTNAME", lastname);			
	
		return ret;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("CALLMANAGERFUNCTION VARIABLES:\n");
		buf.append("CALLERNAME: ");
		buf.append(callername);
		buf.append("\n");
		buf.append("CALLNUMBER: ");
		buf.append(callnumber);
		buf.append("\n");
		buf.append("LOGIN: ");
		buf.append(login);
		buf.append("\n");
		buf.append("PASSWORD: ");
		buf.append("****");
		buf.append("\n");
		buf.append("EMAIL: ");
		buf.append(email);
		buf.append("\n");
		buf.append("FIRSTNAME: ");
		buf.append(firstname);	
		buf.append("\n");
		buf.append("LASTNAME: ");
		buf.append(lastname);
		buf.append("\n");
		buf.append("completeLink: ");
		// completeLink is the fully substituted text, so it includes the PASSWORD expansion made
		// in getReplacedFunctiontext.
		buf.append(getReplacedFunctiontext());
		buf.append("\n");
		return buf.toString();
	}
	
	@Override
	public CallmanagerFunction clone()
	{
		return SerializationUtils.clone(this);
	}
}
