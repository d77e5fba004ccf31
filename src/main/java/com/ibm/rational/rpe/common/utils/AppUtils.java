/*
 * Resolves where the product lives and where temporary files go. getConfigFileURI builds on
 * getProductHome, so each lookup of the configuration file follows the same home resolution, and
 * both report failure through RPEException rather than returning null.
 */
package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.net.URI;
import java.net.URL;

import com.ibm.rational.rpe.common.resources.Messages;

/**
 * The product home (configuration, scripts) and the temporary area. The home is the one set by
 * setProductHome, else the system property com.ibm.rational.rpe.home, else the home shipped
 * with the classes.
 */
public class AppUtils
{
	public static final String HOME_PROPERTY = "com.ibm.rational.rpe.home";
	private static final String SHIPPED_HOME = "/rpe-home";
	private static final String CONFIG_FILE = "config" + File.separator + "rpe_config.xml";

	/**
	 * While null, the home is resolved again on each call, so a later change of the system
	 * property takes effect.
	 */
	private static String productHome = null;

	public static void setProductHome(String home)
	{
		productHome = home;
	}

	public static String getProductHome() throws RPEException
	{
		String home = productHome != null ? productHome : System.getProperty(HOME_PROPERTY);
		if (home == null)
		{
			URL shipped = AppUtils.class.getResource(SHIPPED_HOME);
			// The shipped home is usable only when it is a file URL, which can be turned into a
			// File; any other protocol ends in the no-home error.
			if (shipped == null || !"file".equals(shipped.getProtocol()))
			{
				throw new RPEException(Messages.getInstance().getMessage("utils.app.error.no_home"));
			}
			try
			{
				home = new File(shipped.toURI()).getAbsolutePath();
			}
			catch (Exception e)
			{
				throw new RPEException(e);
			}
		}
		return home;
	}

	public static URI getConfigFileURI() throws RPEException
	{
		// The path is relative to the home, e.g. home /opt/rpe gives
		// /opt/rpe/config/rpe_config.xml where the separator is '/'.
		File config = new File(getProductHome(), CONFIG_FILE);
		if (!config.isFile())
		{
			throw new RPEException(Messages.getInstance().getMessage("utils.app.error.config_not_found", new String[] { config.getAbsolutePath() }));
		}
		return config.toURI();
	}

	public static String getProductTemparea()
	{
		File area = new File(System.getProperty("java.io.tmpdir"), "rpe_temparea");
		area.mkdirs();
		return area.getAbsolutePath();
	}
}
