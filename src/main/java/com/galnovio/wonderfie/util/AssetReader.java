package com.galnovio.wonderfie.util;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader
{
	/**
	 * Returns the whole asset decoded in the platform default charset, or null if it cannot be
	 * opened or read.
	 */
	public static String readAsset(String file)
	{
		StringBuilder json = null;

		try (InputStream in = WFApp.getInstance().getAssets().open(file))
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int len = 0;

			while ((len = in.read()) != -1)
			{
				bos.write(len);
			}
			
			json = new StringBuilder();
			json.append(bos.toString());
		}
		catch (IOException e)
		{
			Logger.info(AssetReader.class, "no file:" + file);
			json = null;
		}

		return json == null? null : json.toString();
	}
}
