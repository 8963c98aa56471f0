package com.galnolor.mobile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

public class ConfigurationParser {

	/** compile a properties from file */
	public static Properties compile(final File file)throws IOException {
		Properties prop = new Properties();
		try(FileInputStream stream = new FileInputStream(file)){
			prop.load(stream);
		}
		// An empty result is returned as it is. Otherwise every value is re-decoded as UTF-8.
		return !prop.isEmpty() ? _UTF8(prop) : prop;
	}

	/** compile a properties from byte-array */
	public static Properties compile(final byte[] data)throws IOException {
		Properties prop = new Properties();
		try(ByteArrayInputStream stream = new ByteArrayInputStream(data)){
			prop.load(stream);
		}
		return !prop.isEmpty() ? _UTF8(prop) : prop;
	}

	/** compile a properties from blob-array */
	public static Properties compile(final ByteArray data)throws IOException {
		return compile(data.get());
	}

	/**
	 * Keys are copied unchanged and only values are re-decoded. For example, "é" stored as the
	 * UTF-8 bytes C3 A9 is loaded as two ISO-8859-1 chars, and this turns them back into one char.
	 */
	private static Properties _UTF8(final Properties orig){
		Properties prop = new Properties();
		for(Map.Entry<Object,Object> e : orig.entrySet()){ 
			try {
				/* 
					Properties.load reads values as ISO-8859-1:
						1. get a binary data from a string-value in ISO-8859-1 charset
						2. make the string-value in UTF-8 charset based to binary data
				*/
				prop.setProperty((String)e.getKey(), new String(((String)e.getValue()).getBytes("ISO-8859-1"), "utf-8")); 
			} catch(UnsupportedEncodingException eUTF8){ 
				// Only this entry keeps its undecoded ISO-8859-1 value. The other entries are
				// still converted.
				eUTF8.printStackTrace();
				prop.setProperty((String)e.getKey(), (String)e.getValue());
			}
		}
		return prop;
	}

}
