/*
 * Loads a Properties set from one of two sources and closes the stream whatever happens. With no
 * file name it reads the resource userTracer.properties through the given class loader; otherwise
 * it reads the named file on disk.
 */
package com.valrabex.sugarloaf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * システムプロパティ
 */
public class SugarloafProperties extends Properties {
	/** システムプロパティ設定ファイル名 */
	public static final String SYSTEM_PROPERTIES_NAME = "userTracer.properties";

	/**
	 * コンストラクタ
	 * @param propertiesFilename	システムプロパティ設定ファイル名
	 */
	public SugarloafProperties(String propertiesFilename, ClassLoader cl) throws IOException {
		super();

		InputStream istream = null;
		try {
			if (propertiesFilename == null) {
				// ファイル名がnullの場合は、クラスパスの userTracer.properties を読み込む
				Logger.info("load classes/" + SYSTEM_PROPERTIES_NAME, null);
				istream = cl.getResourceAsStream(SYSTEM_PROPERTIES_NAME);
			}
			else {
				// Backslashes become forward slashes, so C:\conf\a.properties opens as
				// C:/conf/a.properties.
				String filename = propertiesFilename.replaceAll("\\\\", "/");
				Logger.debug("load " + filename);
				istream = new FileInputStream(new File(filename));
			}

			load(istream);
		}
		finally {
			try {
				if (istream != null) {
					istream.close();
				}
			}
			catch (IOException e) {
				// A failed close is only logged, so it never replaces an exception thrown by the
				// load.
				Logger.error("Failed to close properties file cursor.", e);
			}
		}
	}
}
