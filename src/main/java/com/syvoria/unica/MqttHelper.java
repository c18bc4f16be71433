/*
 * Wraps a Paho Android MQTT client for one broker, used to send a JSON request and listen for
 * device replies. connectAndPublish is the entry point: when not connected, connect runs first and
 * its success callback subscribes; when connected, it subscribes directly. Only after the
 * subscription succeeds is the JSON published to "cloud/<topic>", with replies arriving under
 * "dev/<topic>/#". The constructing context must implement MqttListener, which supplies the
 * certificate streams and receives every failure, disconnect and close as onMqttError. Incoming
 * messages are only logged unless setCallback installs another handler.
 */
package com.syvoria.unica;

import android.content.Context;
import android.widget.Toast;

import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttHelper {
	/**
	 * onMqttError is the single signal for lost connections, failed calls, disconnects and close
	 * alike; callers cannot tell these apart from it.
	 */
	public interface MqttListener{
		public void onMqttError();
		public void showMessage(String m);
		public InputStream openRawResource(int resId);
	}
	private MqttAndroidClient mqttClient;
	/**
	 * The device id serves as the client id. With setCleanSession(false), this lets the broker
	 * keep the device's session across connects.
	 */
	private String clientId="";
	/**
	 * QoS 2 asks for exactly-once delivery, for both publishing and subscribing.
	 */
	private final int publishQOS=2;
	private final int subscribeQOS=2;
	private final int connectTimeout = 10000;
	/**
	 * Keep-alive in seconds for plain connections; the ssl branch in connect sets 10 instead.
	 */
	private final int keepAlive=15;
	private Context context;
	private MqttListener listener;
	private String serverUri="ssl://cloud.broker.example:8883";
	public MqttHelper(Context context, String url){
		clientId = NetworkUtils.getDeviceId(context);
		this.context = context;
		// An empty url keeps the default broker URI; url must not be null.
		if(url.length()>0)
			serverUri=url;
		try{
			this.listener = (MqttListener) context;
		}catch(ClassCastException e){
			if(listener!=null)
				listener.onMqttError();
			throw new ClassCastException(context.toString()+ " must implement MqttListener");
		}
		System.out.println("MqttHelper costructor mqttAndroidClient new serverUri=" +serverUri);
		// The client is created only here. After close sets it to null, connectAndPublish returns
		// without doing anything.
		mqttClient = new MqttAndroidClient(context, serverUri, clientId);

		mqttClient.setTraceEnabled(true);
		mqttClient.setTraceCallback(new MqttTraceHandler() {
			@Override
			public void traceError(String s, String s1) {
				System.out.println("mqttAndroidClient traceError=" + s + "  " + s1);
			}
			@Override
			public void traceException(String s, String s1, Exception e) {
				System.out.println("mqttAndroidClient traceException=" + s + "  " + s1);
			}
			@Override
			public void traceDebug(String s, String s1) {
				System.out.println("mqttAndroidClient traceDebug=" + s + "  " + s1);
			}
		});

		// The default callback reports a lost connection through onMqttError and only logs
		// incoming messages.
		mqttClient.setCallback(new MqttCallbackExtended() {
			@Override
			public void connectionLost(Throwable throwable) {
				listener.onMqttError();
			}
			@Override
			public void messageArrived(String s, MqttMessage mqttMessage) {
				System.out.println("mqtt messageArrived " + mqttMessage.toString());
			}
			@Override
			public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
			}
			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				System.out.println("mqtt connectComplete" + serverURI);
			}
		});
	}
	/**
	 * The JSON is parsed only to check it and to pretty-print the log; the original string is what
	 * is sent, as UTF-8 bytes. Invalid JSON raises JSONException, so onMqttError is called and
	 * nothing is published.
	 */
	private void publishToTopic(String topic,String json){
		try{
			JSONObject jsonObj= new JSONObject(json);
			System.out.println("Mqtt publishToTopic() on topic:" + ("cloud/" + topic) + " json= " +jsonObj.toString(4));
			byte [] data = json.getBytes("UTF-8");
			MqttMessage msg= new MqttMessage(data);
			msg.setQos(publishQOS);
			mqttClient.publish("cloud/" +topic, msg);
		}catch (UnsupportedEncodingException | MqttException e){
			listener.onMqttError();
			System.out.println("Exception3 publishToTopic to cloud/" + topic + " ERROR=" + e.getMessage());
		}catch(IllegalArgumentException ex){
			System.out.println("Exception33 publishToTopic to cloud/" + topic + " ERROR=" + ex.getMessage());
			listener.onMqttError();
		}catch (JSONException e){
			listener.onMqttError();
			System.out.println("Exception333 publishToTopic to cloud/" + topic + " ERROR=" + e.getMessage());
		}
	}
	/**
	 * A null deviceId returns without any error signal. Publishing waits for subscribe success, so
	 * the reply topic is in place before the request goes out.
	 */
	private void subscribeToTopic(final String deviceId,final String json) {
		if(deviceId==null)return;
		try {
			System.out.println("Mqtt subscribeToTopic to=" + ("dev/" + deviceId + "/#"));
			// The "#" wildcard matches every sub-topic under the device id, e.g. dev/<id>/status.
			mqttClient.subscribe("dev/" + deviceId + "/#", subscribeQOS, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					System.out.println("Mqtt, Subscribed success to dev/" + deviceId + "/#");
					publishToTopic(deviceId,json);
				}
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					System.out.println("Mqtt, Subscribed fail to dev/" + deviceId + "/#");
					listener.onMqttError();
				}
			});
		} catch (MqttException e) {
			System.out.println("Exceptionst subscribingto to dev/" + deviceId + "ERROR=" + e.getMessage());
			listener.onMqttError();
		}catch(IllegalArgumentException ex){
			System.out.println("Exception22 subscribingto to dev/" + deviceId + "ERROR=" + ex.getMessage());
			listener.onMqttError();
		}
	}
	/**
	 * Releases the service bindings and closes the client, then always calls onMqttError, even
	 * when closing succeeded. A second call only repeats that signal.
	 */
	public void close(){
		try{
			if(this.mqttClient!=null) {
				this.mqttClient.unregisterResources();
				mqttClient.close();
				mqttClient=null;
			}
		}catch(IllegalArgumentException ex){
			mqttClient=null;
		}
		listener.onMqttError();
	}
   public void connectAndPublish(String jsonMsg,String topic){
		System.out.println("connectAndSubscribeAndPublish start jsonMsg="+jsonMsg+" topic="+topic);
		try {
			if(mqttClient==null)return;
			// Requests that arrive after close return early above, with no error signal.
			if (! mqttClient.isConnected())
				connect(topic,jsonMsg);
			else
				subscribeToTopic(topic, jsonMsg);
		}catch(IllegalArgumentException ex){
			listener.onMqttError();
			System.out.println("connectAndSubscribeAndPublish Exception22 subscribing to ERROR=" + ex.getMessage());
		}
   }
   /**
    * With no network, a toast is shown and the method returns without calling the listener. The
    * session is kept and reconnects automatically, and the connection timeout is 60 seconds.
    */
   public void connect(final String topic,final String json) {
		if(!NetworkUtils.isNetworkAvailable(context)){
			Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
			return;
		}
       try {
           MqttConnectOptions options =new MqttConnectOptions();
			options.setCleanSession(false);
			options.setAutomaticReconnect(true);
			options.setUserName("mobile_app");
			options.setKeepAliveInterval(keepAlive);
			options.setConnectionTimeout(60);
			// The TLS branch is chosen by the substring "ssl" anywhere in the URI, as in the
			// default URI. If building the socket factory throws, onMqttError is called, but the
			// connect below still runs without that factory.
			if(serverUri.contains("ssl")) {
				// TLS connection built from the bundled certificates
				MqttSocketFactory.MqttSocketFactoryBuilder builder = new MqttSocketFactory.MqttSocketFactoryBuilder();
				try {
					builder.setCaCertificate(listener.openRawResource(R.raw.cubitca2069));
					builder.setClientCertificate(listener.openRawResource(R.raw.mysicep));
					builder.setPassword("default");
					options.setHttpsHostnameVerificationEnabled(false);
					options.setSocketFactory(new MqttSocketFactory(builder));
					options.setKeepAliveInterval(10);
				} catch (IOException | NoSuchAlgorithmException | KeyStoreException | CertificateException | KeyManagementException | UnrecoverableKeyException e) {
					System.out.println("connectMqtt33 ERROR=" + e.getMessage());
					listener.onMqttError();
				}
			}
           // The connect call is asynchronous. On success it sets default disconnected-buffer
           // options and subscribes only when both topic and json are non-null, so connect(null,
           // null) just connects.
           mqttClient.connect(options, null, new IMqttActionListener() {
			   @Override
			   public void onSuccess(IMqttToken iMqttToken) {
				   DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
				   mqttClient.setBufferOpts(disconnectedBufferOptions);
				   if(json!=null && topic!=null)subscribeToTopic(topic, json);
			   }
               @Override
               public void onFailure(IMqttToken iMqttToken, Throwable exception) {
                   System.out.println(" connectMqtt66 mqttAndroidClient.connect onFailure Failed to connect to: " + serverUri + exception.toString());
				   listener.onMqttError();
				   disconnect();
				   listener.onMqttError();
				   listener.showMessage(context.getString(R.string.comWebFailed));
               }
           });
       }catch(Exception ex){
		   listener.onMqttError();
		   System.out.println("connectMqtt 77 connect() EXCEPTION ERROR=" + ex.getMessage());
       }
   }
	/**
	 * Disconnects asynchronously and reports both success and failure through onMqttError.
	 * mqttClient stays set, so a later connect can reuse the same client.
	 */
	public void disconnect(){
		try {
			if(mqttClient!=null){
				System.out.println("Mqtt mqttAndroidClient != null and client id=" + mqttClient.getClientId());
				mqttClient.disconnect().setActionCallback(new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken iMqttToken) {
						listener.onMqttError();
					}
					@Override
					public void onFailure(IMqttToken iMqttToken, Throwable exception) {
						listener.onMqttError();
					}
				});
			}
		}catch (MqttException e){
			listener.onMqttError();
			System.out.println("Exception6 disconnectERROR=" +e.getMessage());
		}catch(IllegalArgumentException ex){
			listener.onMqttError();
			System.out.println("Exception5 disconnectERROR=" +ex.getMessage());
		}catch(Exception ex2){
			listener.onMqttError();
			System.out.println("Exception7 disconnectERROR=" +ex2.getMessage());
		}
	}
	/**
	 * Replaces the callback set in the constructor, including its connectionLost reporting to the
	 * listener.
	 */
	public void setCallback(MqttCallbackExtended callback){
		mqttClient.setCallback(callback);
	}
}
