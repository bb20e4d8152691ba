package com.dorrotro.android.client.appsdk.common;

import android.content.Context;

import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebRequestParams
{
	private boolean checkPolicyOnly = false;
	private String origin = null;
	private String tlsData = null;

	/**
	 * Joins the raw resources mfacsdk and injectedfido, with a newline after the first. Returns
	 * null when neither resource can be read.
	 */
	public static String getFidoJS(Context context)
	{
		String mfacsdk = readRawFile(context, "mfacsdk");
		if (mfacsdk != null)
			mfacsdk += "\n";

		String injectedFido = readRawFile(context, "injectedfido");
		if (injectedFido != null)
			mfacsdk = (mfacsdk == null) ? injectedFido : mfacsdk + injectedFido;

		return mfacsdk;
	}

	/**
	 * Looks up the resource by name among this package's raw resources and decodes it as UTF-8.
	 * Any failure, including a missing resource, is logged and gives null.
	 */
	public static String readRawFile(Context context, String fileName)
	{
		String fileData = null;
		InputStream inRes = null;
		try
		{
			int resId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
			inRes = context.getResources().openRawResource(resId);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = inRes.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
			fileData = new String(bytes.toByteArray(), Charsets.utf8Charset);
		}
		catch (Exception e)
		{
			Logger.e("WebRequestParams", "Error reading " + fileName + " file", e);
		}
		finally
		{
			if (inRes != null)
			{
				// A failure to close also discards data already read, so the caller gets null.
				try { inRes.close(); } catch (IOException e) {Logger.e("WebRequestParams", "Error reading " + fileName + " file", e); fileData = null;}
			}
		}

		return fileData;
	}

	/**
	 * Property. Returns whether or not JS should just check if a policy exists
	 * or not in status response.
	 *
	 * @return whether or not JS should just check if a policy exists or not in
	 *         status response.
	 *
	 */
	public boolean getCheckPolicyOnly()
	{
		return checkPolicyOnly;
	}

	/**
	 * Property. Returns JS origin.
	 *
	 * @return origin.
	 *
	 */
	public String getOrigin()
	{
		return origin;
	}
	/**
	 * Property. Returns tls data.
	 *
	 * @return tls data.
	 *
	 */
	public String getTlsData()
	{
		return tlsData;
	}
	/**
	 * Property. Sets whether or not JS should just check if a policy exists
	 * or not in status response.
	 *
	 * @param checkPolicyOnly
	 *            JS sdk should just check if a policy exists or not in status
	 *            response.
	 */
	public void setCheckPolicyOnly(boolean checkPolicyOnly)
	{
		this.checkPolicyOnly = checkPolicyOnly;
	}

	/**
	 * Property. Sets JS origin, dropping the query and the last path segment.
	 *
	 * @param origin
	 *            JS origin.
	 *
	 */
	public void setOrigin(String origin)
	{
		int idx0 = origin.indexOf('?');
		if (idx0 != -1)
		{
			origin = origin.substring(0, idx0);
		}

		// A slash of the scheme separator "://" ends no path segment.
		idx0 = origin.lastIndexOf('/');
		if (idx0 != -1 && !origin.startsWith("://", idx0 - 2))
		{
			origin = origin.substring(0, idx0 + 1);
		}

		this.origin = origin;
	}
	/**
	 * Property. Sets tlsData.
	 *
	 * @param tlsData
	 *            tlsdata.
	 *
	 */
	public void setTlsData(String tlsData)
	{
		this.tlsData = tlsData;
	}

}
