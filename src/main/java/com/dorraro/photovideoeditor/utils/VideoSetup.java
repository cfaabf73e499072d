package com.dorraro.photovideoeditor.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class VideoSetup {

	public static final String videoExtension = ".mp4";
	private Context context;

	

	/**
	 * Creates the temporary images directory if it does not exist yet.
	 * 
	 * @param context
	 *            the context calling this class
	 */
	public VideoSetup(Context context) {
		this.context = context;

		// mkdirs builds the whole chain.
		File directory = new File(Environment.getExternalStorageDirectory()
				+ "/.MagicVideo/.temp/Images/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}


}
