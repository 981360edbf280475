/*
 * Parses an XML customer configuration file into a DOM document and reads text values from it by
 * dot-separated element paths. getCustomerInstance picks customer.xml inside the directory named
 * by the persist.sys.omc_path property when that file exists and is readable, and a fixed system
 * path otherwise. It loads that file into one shared instance on every call. get and search read
 * the document from the last successful load; a failed load keeps the earlier one.
 */
package com.samsung.knox.rcp.components.util;

import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CscParser
{
	private Document mDocument = null;

	private static final String TAG = "CscParser";

	private static CscParser sCustomerInstance;

	public static synchronized CscParser getCustomerInstance() {

		String csc_xml_file = getCustomerPath();

		// The file is parsed again on every call, not only when the instance is first created.
		if (sCustomerInstance == null) {
			sCustomerInstance = new CscParser();
			sCustomerInstance.load(csc_xml_file);
		} else {
			sCustomerInstance.load(csc_xml_file);
		}
		return sCustomerInstance;
	}

	public boolean load(String fileName)
	{
		DocumentBuilder builder = null;
		try
		{
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			android.util.Log.e(TAG, "ParserConfigurationException occured: " + e.getMessage());
			return false;
		}

		File file = new File(fileName);
		if (file.exists())
		{
			try
			{
				mDocument = builder.parse(file);
				return true;
			}
			catch (SAXException e)
			{
				android.util.Log.e(TAG, "SAXException occured: " + e.getMessage());
			}
			catch (IOException e)
			{
				android.util.Log.e(TAG, "IOException occured: " + e.getMessage());
			}
		}
		// Also reached after a parse or read error, not only when the file is missing.
		android.util.Log.d(TAG, "File didn't exist");

		return false;
	}

	public boolean isLoaded()
	{
		return mDocument != null;
	}

	public String get(String path)
	{
		String ret = null;
		Node node = search(path);
		// For a root <r><a><b>5</b></a></r>, get("a.b") returns "5"; an element with no children
		// gives null.
		if (node != null && node.getFirstChild() != null)
		{
			ret = node.getFirstChild().getNodeValue();
		}
		return ret;
	}

	// Walks the document along a dot-separated path of element names.
	public Node search(String path)
	{
		Node current = null;
		if (path != null)
		{
			// The path starts below the root element, and isLoaded() must be true first because
			// mDocument is used directly here.
			current = mDocument.getDocumentElement();
			StringTokenizer tokenizer = new StringTokenizer(path, ".");
			while (tokenizer.hasMoreTokens())
			{
				String tag = tokenizer.nextToken();
				if (current == null)
					return null;
				current = search(current, tag);
			}
		}
		return current;
	}

	/**
	 * Returns the first direct child whose name equals tag, so a later sibling with the same name
	 * is never reached.
	 */
	private Node search(Node node, String tag)
	{
		Node ret = null;
		if (node != null)
		{
			NodeList children = node.getChildNodes();
			if (children != null)
			{
				int count = children.getLength();
				for (int i = 0; i < count; i++)
				{
					ret = children.item(i);
					if (ret.getNodeName().equals(tag))
						return ret;
				}
			}
			// Clears the last child the loop left behind when none matched.
			ret = null;
		}
		return ret;
	}
	
	public static String getCustomerPath() {

			String customer_xml_file = "/system/csc/customer.xml";

			String OmcPath = getOmcPath();

			if (OmcPath != "") {

				File file = new File(OmcPath + "/customer.xml");

				if (file.exists()) {
					if (file.canRead() == true) {
						android.util.Log.i(TAG, "getCustomerPath : omc customer file can read");
						return OmcPath + "/customer.xml";
					} else {
						android.util.Log.e(TAG, "getCustomerPath : omc customer file exist but can't read");
						return customer_xml_file;
					}
				}
			}

			android.util.Log.e(TAG, "getCustomerPath : " + customer_xml_file + " file exist");
			return customer_xml_file;
		}
		

		public static String getOmcPath() {
			return SystemProperties.get("persist.sys.omc_path", "");
	   }
}
