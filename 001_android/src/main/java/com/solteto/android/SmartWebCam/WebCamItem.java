/*
 * Holds one registered webcam's URI, host id, port and private and public IP. fromXML and toXML
 * turn lists of these to and from a webCamList XML document with dom4j. Two items are equal when
 * their host ids match ignoring case, so a list lookup finds an entry by host id alone.
 * getAvailableBaseURI probes the private address over the network before falling back to the
 * public one, so the call blocks.
 */
package com.solteto.android.SmartWebCam;

import com.solteto.android.util.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A webcam registered on this phone, found again by its host id.
 */
public class WebCamItem {

	/**
	 * Passed to Util.canConnect as the timeout, in ms, for probing the private address.
	 */
	private static final int CONNECT_TIMEOUT = 1000;

	private String webCamURI;
	private String hostID;
	private int portNumber;
	private String privateIP;
	private String publicIP;

	public WebCamItem(String webCamURI, String hostID) {
		this.webCamURI = webCamURI;
		this.hostID = hostID;
	}

	public int getPortNumber() {
		return portNumber;
	}
	public String getPrivateIP() {
		return privateIP;
	}
	public String getPublicIP() {
		return publicIP;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}
	public void setPrivateIP(String privateIP) {
		this.privateIP = privateIP;
	}
	public void setPublicIP(String publicIP) {
		this.publicIP = publicIP;
	}

	// The private address when it answers (same network), else the public one.
	public String getAvailableBaseURI() {
		String ipAddress = Util.canConnect(privateIP, portNumber, CONNECT_TIMEOUT) ? privateIP : publicIP;
		return String.format("webcam://%s:%d", ipAddress, portNumber);
	}

	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;

		if((object != null) && (object instanceof WebCamItem)) {
			WebCamItem targetItem = (WebCamItem)object;
			if((targetItem.hostID != null) && (this.hostID != null))
				isEqual = targetItem.hostID.equalsIgnoreCase(this.hostID);
		}
		return isEqual;
	}

	public static ArrayList<WebCamItem> fromXML(String xml) throws Exception {
		ArrayList<WebCamItem> webCamItems = new ArrayList<WebCamItem>();
		SAXReader reader = new SAXReader();
		// Each webCam element needs webCamURI, portNumber, privateIP and publicIP children. If one
		// is missing, selectSingleNode returns null and the parse throws. A non-numeric portNumber
		// throws NumberFormatException.
		List<Element> list = reader.read(new StringReader(xml)).selectNodes("/webCamList/webCam");

		for(Element element : list) {
			WebCamItem item = new WebCamItem(element.selectSingleNode("webCamURI").getStringValue(), element.attributeValue("hostID"));
			item.setPortNumber(Integer.parseInt(element.selectSingleNode("portNumber").getStringValue()));
			item.setPrivateIP(element.selectSingleNode("privateIP").getStringValue());
			item.setPublicIP(element.selectSingleNode("publicIP").getStringValue());
			webCamItems.add(item);
		}
		return webCamItems;
	}

	public static String toXML(ArrayList<WebCamItem> webCamItems) throws Exception {
		// Parsing an empty root from text gives a document that already has its declaration and
		// webCamList element; items are appended under it in list order.
		String xml = "<?xml version='1.0' encoding='UTF-8'?><webCamList/>";
		SAXReader reader = new SAXReader();
		Document document = reader.read(new StringReader(xml));
		DocumentFactory factory = DocumentFactory.getInstance();
		Element webCamList = (Element)document.selectSingleNode("/webCamList");

		for(WebCamItem item : webCamItems) {
			Element webCam = factory.createElement("webCam");
			webCam.add(factory.createAttribute(webCam, "hostID", item.hostID));
			// Each field passes through Util.IsNull with "" as the fallback before being written
			// as text; fromXML reads back whatever text is stored.
			webCam.addElement("webCamURI").setText(Util.IsNull(item.webCamURI, "").toString());
			webCam.addElement("portNumber").setText(Integer.toString(item.portNumber));
			webCam.addElement("privateIP").setText(Util.IsNull(item.privateIP, "").toString());
			webCam.addElement("publicIP").setText(Util.IsNull(item.publicIP, "").toString());
			webCamList.add(webCam);
		}
		return document.asXML();
	}
}
