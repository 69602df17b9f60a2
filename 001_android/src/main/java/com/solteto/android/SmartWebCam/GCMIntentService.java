/*
 * Handles GCM push messages and routes each one by the name of its intent extra. Camera-address
 * updates rewrite the registered camera list stored as XML in the "pref" preferences and then
 * raise an alert. Motion alerts look up the registered camera to build a view or play URI for
 * WakeAlert. Remote-server commands check credentials against the query of the saved
 * WEBCAMERA_HISTORY URI, reply through deliveryMessage, and then shut the app down or start it.
 * Plain text messages show an alert. Each handler URL-decodes its payload first and catches every
 * exception, printing it.
 */
package com.solteto.android.SmartWebCam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solteto.android.SmartWebCam.Activity.Main;
import com.solteto.android.SmartWebCam.Activity.Preview;
import com.solteto.android.util.Util;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Sender;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Passed to GCMBaseIntentService through the constructor below.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Used by deliveryMessage to authorise outgoing GCM sends.
     */
    public static final String API_KEY = "YOUR_GCM_API_KEY";

	// Resolves every external entity to empty content so pushed XML cannot load external resources
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Saves the ID so onRemoteServerMessage can tell replies meant for this device apart from
		// those meant for others.
		SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("GCM_REGISTRATION_ID", registrationId);
		editor.commit();
		
		System.out.println("Device registered: regId = " + registrationId);				
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {			
		SharedPreferences pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("GCM_REGISTRATION_ID");
		editor.commit();
		
		System.out.println("unregistered = " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {		
		// WEBCAM and MOTION_DETECT return early, but REMOTE_SERVER does not, so an intent carrying
		// both REMOTE_SERVER and SIMPLE_MESSAGE runs both handlers in that order.
		String webCamMessage = intent.getStringExtra("WEBCAM");
		if(webCamMessage != null && !"".equals(webCamMessage))
		{
			onWebCamMessage(context, webCamMessage);
			return;
		}
		
		String motionDetectMessage = intent.getStringExtra("MOTION_DETECT");
		if(motionDetectMessage != null && !"".equals(motionDetectMessage))
		{
			onMotionDetectMessage(context, motionDetectMessage);			
			return;
		}
		
		String remoteServerMessage = intent.getStringExtra("REMOTE_SERVER"); 
		if(remoteServerMessage != null && !"".equals(remoteServerMessage))
		{
			onRemoteServerMessage(context, remoteServerMessage);
		}
						
		String simpleMessage = intent.getStringExtra("SIMPLE_MESSAGE");
		if(simpleMessage != null && !"".equals(simpleMessage))
		{
			onSimpleMessage(context, simpleMessage);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		System.out.println("Received error: " + errorId);		
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Expects a payload of the form <webCam hostID=...> with webCamURI, portNumber, privateIP and
	 * publicIP children.
	 */
	private void onWebCamMessage(Context context, String webCamMessage)
	{
		try
		{
			String decodeMessage = URLDecoder.decode(webCamMessage, "UTF-8");
			SAXReader reader = new SAXReader();
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document messageDoc = reader.read(new StringReader(decodeMessage));
			
			// selectSingleNode returns null for a missing element, so any absent field throws a
			// NullPointerException. An unparsable portNumber throws too. Either is caught below,
			// and no preferences, broadcast or alert are touched.
			String hostID = ((Element)messageDoc.selectSingleNode("/webCam")).attribute("hostID").getStringValue();
			String webCamURI = ((Element)messageDoc.selectSingleNode("/webCam/webCamURI")).getStringValue();
			String portNumber = ((Element)messageDoc.selectSingleNode("/webCam/portNumber")).getStringValue();
			String privateIP = ((Element)messageDoc.selectSingleNode("/webCam/privateIP")).getStringValue();
			String publicIP = ((Element)messageDoc.selectSingleNode("/webCam/publicIP")).getStringValue();
			
			WebCamItem notifyWebCamItem = new WebCamItem(webCamURI, hostID);
			notifyWebCamItem.setPortNumber(Integer.parseInt(portNumber));
			notifyWebCamItem.setPrivateIP(privateIP);
			notifyWebCamItem.setPublicIP(publicIP);
			
			SharedPreferences pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
			ArrayList<WebCamItem> registWebCamItems = WebCamItem.fromXML(pref.getString("REGIST_WEBCAMLIST_XML", "<?xml version='1.0' encoding='UTF-8'?><webCamList/>"));
			// Only a camera already in the stored list is updated, and the match uses WebCamItem
			// equality. An unknown host is not added, but the broadcast and alert below still
			// fire.
			if(registWebCamItems.contains(notifyWebCamItem))
			{
				WebCamItem existWebCamItem = registWebCamItems.get(registWebCamItems.indexOf(notifyWebCamItem));
				existWebCamItem.setPortNumber(notifyWebCamItem.getPortNumber());
				existWebCamItem.setPrivateIP(notifyWebCamItem.getPrivateIP());
				existWebCamItem.setPublicIP(notifyWebCamItem.getPublicIP());
				
				String refreshWebCamListXML = WebCamItem.toXML(registWebCamItems);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("REGIST_WEBCAMLIST_XML", refreshWebCamListXML);
				// commit writes synchronously, so the list is saved before the broadcast below
				// goes out.
				editor.commit();
			}
			
			sendBroadcast(new Intent("ACTION_NOTIFY_SMART_WEBCAM"));			
			
			Intent alertIntent = new Intent(context, WakeAlert.class);
			alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			alertIntent.putExtra("title", "WebCamMessage");
			alertIntent.putExtra("msg", privateIP + " / " + publicIP);  
			alertIntent.putExtra("ringtonePlay", true);
			alertIntent.putExtra("autoDismiss", true);
			startActivity(alertIntent);						
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Expects <motionDetect id=... hostID=... action=...> with title and message children, and
	 * raises an alert only for a host in the registered list.
	 */
	private void onMotionDetectMessage(final Context context, String motionDetectMessage)
	{
		try
		{
			String decodeMessage = URLDecoder.decode(motionDetectMessage, "UTF-8");
			SAXReader reader = new SAXReader();
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document messageDoc = reader.read(new StringReader(decodeMessage));			
			
			final String detectID = ((Element)messageDoc.selectSingleNode("/motionDetect")).attribute("id").getStringValue();
			String hostID = ((Element)messageDoc.selectSingleNode("/motionDetect")).attribute("hostID").getStringValue();
			String detectTitle = ((Element)messageDoc.selectSingleNode("/motionDetect/title")).getStringValue();
			String detectMessage = ((Element)messageDoc.selectSingleNode("/motionDetect/message")).getStringValue();
			
			// Used when the action attribute is missing (a null attribute throws) or names no enum
			// constant (valueOf throws). The empty catch keeps this default.
			Preview.MotionDetectAction detectAction = Preview.MotionDetectAction.PUSH_MESSAGE_AND_RECORDING;
			try
			{
				detectAction = Preview.MotionDetectAction.valueOf(((Element)messageDoc.selectSingleNode("/motionDetect")).attribute("action").getStringValue());
			}
			catch (Exception e) {}
			
			// A probe built with an empty URI and only the hostID, used for the contains/indexOf
			// lookup below.
			WebCamItem notifyWebCamItem = new WebCamItem("", hostID);
			
			SharedPreferences pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
			ArrayList<WebCamItem> registWebCamItems = WebCamItem.fromXML(pref.getString("REGIST_WEBCAMLIST_XML", "<?xml version='1.0' encoding='UTF-8'?><webCamList/>"));
			if(registWebCamItems.contains(notifyWebCamItem))
			{
				Uri mediaBaseUri = Uri.parse(registWebCamItems.get(registWebCamItems.indexOf(notifyWebCamItem)).getAvailableBaseURI());
				String mediaURI = null;
				if(detectAction == Preview.MotionDetectAction.PUSH_MESSAGE)
				{
					mediaURI = String.format("http://%s:%d", mediaBaseUri.getHost(), mediaBaseUri.getPort());
				}
				else
				{
					mediaURI = String.format("avplayer://%s:%d?mediaID=%s", mediaBaseUri.getHost(), mediaBaseUri.getPort(), detectID);
				}				
				
				Intent alertIntent = new Intent(context, WakeAlert.class);
				alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				alertIntent.putExtra("title", detectTitle);
				alertIntent.putExtra("msg", detectMessage);
				// The button label follows the same choice as the URI above.
				alertIntent.putExtra("positiveButton", (detectAction == Preview.MotionDetectAction.PUSH_MESSAGE) ? "VIEW" : "PLAY");
				alertIntent.putExtra("ringtonePlay", true);  
				alertIntent.putExtra("autoDismiss", false);  
				alertIntent.setData(Uri.parse(mediaURI));				
				startActivity(alertIntent);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Expects <remoteServer><control name=...><auth id=... password=...>sender registration
	 * ID</auth></control></remoteServer>.
	 */
	private void onRemoteServerMessage(Context context, String remoteServerMessage)
	{
		try
		{
			String decodeMessage = URLDecoder.decode(remoteServerMessage, "UTF-8");
			SAXReader reader = new SAXReader();
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document messageDoc = reader.read(new StringReader(decodeMessage));			
			
			String controlName = ((Element)messageDoc.selectSingleNode("/remoteServer/control")).attribute("name").getStringValue();
			String authID = ((Element)messageDoc.selectSingleNode("/remoteServer/control/auth")).attribute("id").getStringValue();
			String authPassword = ((Element)messageDoc.selectSingleNode("/remoteServer/control/auth")).attribute("password").getStringValue();
			// The text of the auth element is the requester's registration ID, and the reply below
			// is addressed to it.
			String registrationID = ((Element)messageDoc.selectSingleNode("/remoteServer/control/auth")).getStringValue();
			
			SharedPreferences pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
			Uri uri = Uri.parse(pref.getString("WEBCAMERA_HISTORY", "webCamera:///"));
			String localAuthID = Util.IsNull(uri.getQueryParameter("authID"), "").toString();
			String localAuthPassword = Util.IsNull(uri.getQueryParameter("authPassword"), "").toString();
			String localRegistrationID = pref.getString("GCM_REGISTRATION_ID", ""); 
			
			// Both the ID and the password must match the authID and authPassword query parameters
			// of the saved WEBCAMERA_HISTORY URI.
			boolean isAuthorized = (localAuthID.equals(authID) && localAuthPassword.equals(authPassword));
			
			String simpleMessage = "";
			if(isAuthorized == false)
				simpleMessage = getString(R.string.credentials_do_not_match);
			else
				simpleMessage = getString(R.string.request_was_performed_successfully);
			
			ArrayList<String> registrationIDs = new ArrayList<String>();
			registrationIDs.add(registrationID);
			
			// The reply is skipped when the request came from this device's own registration ID.
			// It is sent before the command runs, so it goes out even though shutdown kills the
			// process.
			if(localRegistrationID.equals(registrationID) == false)
				GCMIntentService.deliveryMessage("" + System.currentTimeMillis(), "SIMPLE_MESSAGE", simpleMessage, registrationIDs);
			
			if(isAuthorized)
			{
				if("shutdown".equalsIgnoreCase(controlName))
				{
					SharedPreferences.Editor editor = pref.edit();
					// The flag is committed as false before the shutdown broadcast and the delayed
					// process kill.
					editor.putBoolean("ABNORMAL_EXIT_FLAG", false);
					editor.commit();
					
					context.sendBroadcast(new Intent("android.intent.action.REMOTE_SERVER_SHUTDOWN"));
					Util.KillProcess(context, getPackageName(), 5000);
				}
				else if("start".equalsIgnoreCase(controlName))
				{
					// Waits 5 seconds before checking whether the app is in the foreground. This
					// blocks the service's worker thread for that time.
					try { Thread.sleep(5000); } catch (Exception e) {}
					
					boolean isRunningForegroundProcess = Util.isForegroundProcess(context, getPackageName(), 10);
					if(isRunningForegroundProcess == true)
					{
						// If the app is in the foreground, the running app is told by broadcast.
						// Otherwise the flags are saved and Main is launched fresh.
						context.sendBroadcast(new Intent("android.intent.action.REMOTE_SERVER_START"));
					}
					else
					{
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("ABNORMAL_EXIT_FLAG", false);
						// Committed before Main starts, so the launched activity finds
						// REMOTE_START_FLAG set in the preferences.
						editor.putBoolean("REMOTE_START_FLAG", true);
						editor.commit();
						
						Intent intent = new Intent(context, Main.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				}
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	private void onSimpleMessage(Context context, String simpleMessage)
	{
		try
		{
			String decodeMessage = URLDecoder.decode(simpleMessage, "UTF-8");			
			
			Intent alertIntent = new Intent(context, WakeAlert.class);
			alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The title is the app name, and the decoded text becomes the body. Unlike the camera
			// alert, it is not dismissed automatically.
			alertIntent.putExtra("title", getString(R.string.app_name));
			alertIntent.putExtra("msg", decodeMessage);  
			alertIntent.putExtra("ringtonePlay", true);
			alertIntent.putExtra("autoDismiss", false);
			startActivity(alertIntent);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends one data entry (messageKey=messageValue) to the given registration IDs through GCM. It
	 * returns true when send completes without throwing, and false after any exception, which is
	 * printed. The per-device results returned by send are not examined.
	 */
	public static boolean deliveryMessage(String collapseKey, String messageKey, String messageValue, List<String> registrationIDs)
	{
		boolean deliveryResult = false;
		
		try
	    {
	        Sender sender = new Sender(API_KEY);    	        
			// timeToLive is in seconds, so an undelivered message expires after 30 minutes.
			// delayWhileIdle(false) delivers even to idle devices.
			Message message = new Message.Builder().delayWhileIdle(false).timeToLive(1800).addData(messageKey, messageValue).build();
			// The third argument is the number of retries Sender makes on failure.
			sender.send(message, registrationIDs, 3);
	        
	        deliveryResult = true;
	    }
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    
	    return deliveryResult;
	}
}
