package com.renvolin.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// -------------------------------
// Version.java - version utility
// -------------------------------

/**
 * This class holds Version utilities 
 */
public class Version implements Serializable
{
	public static final String BRIEF_COPYRIGHT = "Copyright \u00ef\u00bf\u00bd 2008, Oracle. All rights reserved.";

	/**
	 * Set only when the resource was read and was non-empty; otherwise it stays null so the
	 * fallback below applies.
	 */
	private static String copyright;
	public static String MGR_COPYRIGHT;
	public static String AGENT_COPYRIGHT;
	/**
	 * Runs during class loading, so MGR_COPYRIGHT and AGENT_COPYRIGHT always end up holding the
	 * same string.
	 */
	static 
	{
		readCopyrightText();
		MGR_COPYRIGHT = copyright == null ? BRIEF_COPYRIGHT : copyright;
		AGENT_COPYRIGHT = MGR_COPYRIGHT;
	}

	private static final long serialVersionUID = 1L;


	// version parts
	private static final int MAJOR_LEVEL = 11;
	private static final int MINOR_LEVEL = 1;
	private static final String DEFAULT_RELEASE = "development";
	private static final String DEFAULT_OTHER = "N/A";

	private static final String RELEASE = "release";
	private static final String BUILD_ID = "EMGC11-10894";

	private static final String DATE_STAMP = "Mar 12 2010 15:05:18";
	private static final String BUILD_MACHINE = "B-8";
	private static final String BUILDER = "uid=500(Administrator)";

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static Version _version;

	private final String _versionStr;
	/**
	 * Built lazily by getReleaseLevel.
	 */
	private String _level;

	private static final String _exprDateString = "01/10/2005";
	/**
	 * Declared above the static block below, so it is already set when that block parses the date.
	 */
	private static final SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	private static String _expirationDateString = "Evaluation expiration date: " + _exprDateString;
	private static Date _expirationDate;
	private static String _expirationMsg;
	static
	{
		try
		{
			// If parsing fails, the stack trace is printed and _expirationDate stays null, so
			// getExpirationDate returns null.
			_expirationDate = _simpleDateFormat.parse(_exprDateString);
		}
		catch (ParseException ex)
		{
			ex.printStackTrace();
		}
		_expirationMsg = "<html><body><h1>Thank you for your interest in using Oracle Enterprise Manager ."
			+ "</h1> <p>Your software needs to be updated. Please go to download center and download the <br>"
			+ "latest version of Oracle Enterprise Manager.</p></body></html>";
	}


	/**
	 * Return a new or already cached version object
	 */
	public static Version getInstance()
	{
		if (_version == null)
			_version = new Version();
		return _version;
	}


	/**
	 * Print out version info
	 */
	public static final void main(
			String[] args)
	{
		Version version = Version.getInstance();
		System.out.println();
		System.out.println("Release level:  " + version.getReleaseLevel());
		System.out.println("Release type:  " + version.getReleaseType());
		System.out.println("Build ID:  " + version.getBuildID());
		System.out.println("Build date:  " + version.getBuildDate());
		System.out.println("Build machine:  " + version.getBuildMachine());
		System.out.println("Builder:  " + version.getBuilder());
		System.out.println();
	}


	/**
	 * Private constructor
	 */
	private Version()
	{
		// Fields are joined with single spaces in the order level, type, build ID, date stamp,
		// machine, builder, so with these constants the string begins "11.1 release EMGC11-10894
		// ".
		StringBuffer sb = new StringBuffer();

		sb.append(getReleaseLevel()); 
		sb.append(' '); 
		sb.append(getReleaseType()); 
		sb.append(' ');
		String buildID = getBuildID();
		if (buildID != null)
		{
			sb.append(buildID); 
			sb.append(' '); 
		}
		sb.append(getBuildDate()); 
		sb.append(' '); 
		sb.append(getBuildMachine()); 
		sb.append(' '); 
		sb.append(getBuilder());
		_versionStr = sb.toString();
	}

	// read in the copyright text
	private static void readCopyrightText()
	{
		String copyrightFile = "/COPYRIGHT.txt";
		// The leading slash looks the resource up from the classpath root; a missing resource
		// gives null, and the loop condition then treats it as empty input.
		InputStream copyrightIs = Version.class.getResourceAsStream(copyrightFile);
		StringBuffer buf = new StringBuffer();
		int ch = -1;
		try
		{
			// Each byte becomes one char, so characters encoded in several bytes are not combined.
			while (copyrightIs != null && ((ch = copyrightIs.read()) != -1))
				buf.append((char)ch);
		}
		catch (Throwable t)
		{
			return;
		}
		finally
		{
			if (copyrightIs != null)
			{
				try
				{
					copyrightIs.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
		final String copyrightText = buf.toString();
		if (copyrightText != null && copyrightText.length() > 0)
			copyright = copyrightText;
	}

	// -----------------------------------------
	public final String toString()
	{
		return _versionStr;
	}

	// -----------------------------------------
	// VERSION INFO
	// -----------------------------------------


	/**
	 * Release level (major.minor).
	 */
	public String getReleaseLevel()
	{
		// The first call builds "11.1" from 11 and 1, and later calls return the cached text.
		if (_level == null)
		{
			final StringBuffer buf = new StringBuffer();
			buf.append(MAJOR_LEVEL); 
			buf.append('.'); 
			buf.append(MINOR_LEVEL);
			_level = buf.toString();
		}
		return _level;
	}

	/**
	 * Major level.
	 */
	public int getMajorLevel()
	{
		return MAJOR_LEVEL;
	}

	/**
	 * Minor level.
	 */
	public int getMinorLevel()
	{
		return MINOR_LEVEL;
	}

	/**
	 * Release type.
	 */
	public String getReleaseType()
	{
		// BUILD_ID is set, so this returns "release"; a null ID would mark a development build
		// instead.
		if (BUILD_ID == null)
		{
			return DEFAULT_RELEASE;
		}
		return RELEASE;
	}

	/**
	 * Build ID.
	 */
	public String getBuildID()
	{
		// From here on, each getter falls back to "N/A" when BUILD_ID is null, so every build
		// detail depends on an ID being present.
		if (BUILD_ID == null)
		{
			return DEFAULT_OTHER;
		}
		return BUILD_ID;
	}

	/**
	 * Build Date.
	 */
	public String getBuildDate()
	{
		if (BUILD_ID == null)
		{
			return DEFAULT_OTHER;
		}
		return DATE_STAMP;
	}

	/**
	 * Build Machine.
	 */
	public String getBuildMachine()
	{
		if (BUILD_ID == null)
		{
			return DEFAULT_OTHER;
		}
		return BUILD_MACHINE;
	}

	/**
	 * Builder.
	 */
	public String getBuilder()
	{
		if (BUILD_ID == null)
		{
			return DEFAULT_OTHER;
		}
		return BUILDER;
	}

	/**
	 * True if running on the Manager's host
	 */
	public boolean isManagerLocalHost()
	{
		// No host check is made here.
		return true;
	}

	/**
	 * True if running on the Manager's (JMX) host
	 */
	public boolean isJMXLocalHost()
	{
		return true;
	}

	/**
	 * Gets the expiration date of this build.
	 */
	public Date getExpirationDate()
	{
		// This is null if the fixed date failed to parse during class loading.
		return _expirationDate;
	}

	/**
	 * Returns expiration date as a String.
	 */
	public String getExpirationDateString()
	{
		return _expirationDateString;
	}

	/**
	 * Returns the expiration message to display to the user.
	 */
	public String getExpirationMsg()
	{
		return _expirationMsg;
	}

}
