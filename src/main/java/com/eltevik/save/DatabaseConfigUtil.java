package com.eltevik.save;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * this class generates the configuration file 
 * that ormlite uses at runtime
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	/**
	 * Run as a plain Java program; it writes ormlite_config.txt.
	 */
	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt");
	}
}
