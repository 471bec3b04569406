package com.ralvalor.pushsdk.npc.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import com.ralvalor.pushsdk.IObtainMosquittoCb;
import com.ralvalor.pushsdk.PushClientManager;
import com.ralvalor.pushsdk.bean.Mosquitto;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.task.ProcessNotifyManager;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.PushTestRecorde;
import com.ralvalor.pushsdk.utils.Result;
import com.ralvalor.pushsdk.utils.SharedPreUtils;
import com.ralvalor.pushsdk.utils.XDJAExecutorService;

/**
 * 长连接
 */
class MqttConnection implements MqttCallback ,MqttConnectCallback,IObtainMosquittoCb{
	
	//线程名
	private static final String THREAD_CONNECT_TASK = "ThreadConnectTask";
	
	
	// 长连接url 
	private static String serverURI = null;
	
	// 客户端
	private MqttAsyncClient myClient = null;
	
	// 唯一ID
	private static String clientId = null;
	
	// 持久化数据
	private MqttClientPersistence persistence = null;
	
	// 客户端连接选项
	private MqttConnectOptions connectOptions;
	
	//是否清除session
	private boolean cleanSession = true;
	
	// 服务mqttservice
	private MqttService service;
	
	// 唤醒锁
	private PowerManager.WakeLock wakelock = null;
	private String wakeLockTag = "MqttConnection";
	
	//定时任务心跳
	private AlarmPingSender alarmPingSender = null;
	
	//连接标记
	private static boolean disconnected = true;
	
	private static boolean isConnecting = false;
	
	//解密密钥
	private String key = "-1";
	
	private static final String NOT_CONNECTED = "not connected";
	
	private static boolean  isObtaining  = false;
	
	private static boolean isObtained = false;
	
	private static Mosquitto mosquitto;
	
	//超时重试 异常重试 此间隔时间以毫秒计算
	private static final int DEFAULT_REGETMSQ = 6000;
	
	//获取mos
	private static final int KEEPALIVE = 240;
	private static final int CONTIMEOUT = 20;
	
	//重连次数
	private int reTimes = 0;
	private int reconnectTime = 0;
	
	//重连获取mosquitto
	private int reTimesMos = 0;
	private int reconnectTimeMos = 0;
	
	//获取mosquitto重连最大间隔时间
	private static final int OBMOS_TIME = 60000;
	
	public String getServerURI() {
	    return serverURI;
	}
	
	public void setServerURI(String serverURI) {
	    MqttConnection.serverURI = serverURI;
	}
	
	public String getClientId() {
	    return clientId;
	}
	
	public void setClientId(String clientId) {
	    MqttConnection.clientId = clientId;
	}
	
	public MqttConnectOptions getConnectOptions() {
	    return connectOptions;
	}
	
	public void setConnectOptions(MqttConnectOptions connectOptions) {
	    this.connectOptions = connectOptions;
	}
	
	public MqttService getService() {
	    return service;
	}
	
	public void setService(MqttService service) {
	    this.service = service;
	}
	
	public MqttClientPersistence getPersistence() {
	    return persistence;
	}
	
	public void setPersistence(MqttClientPersistence persistence) {
	    this.persistence = persistence;
	}
	
	
	/**
	 * 创建长连接
	 * @param service
	 * @param brokerHostName
	 * @param clientId
	 * @param clientPersistence
	 */
	private MqttConnection(MqttService service, String brokerHostName, String clientId, MqttClientPersistence clientPersistence) {
		MqttConnection.serverURI = brokerHostName;
		this.service = service;
		MqttConnection.clientId = clientId;
		this.persistence = clientPersistence;
		
		// 定义唤醒锁标记
		StringBuffer buff = new StringBuffer(this.getClass().getCanonicalName());
		buff.append(" ");
		buff.append(clientId);
		buff.append(" ");
		buff.append("on host ");
		buff.append(brokerHostName);
		wakeLockTag = buff.toString();
	}
	public MqttConnection(MqttService service) {
		this.service = service;
	}
	
	
	
	public synchronized void initConnect(final MqttService service){
		if(isOnline(service)){
			service.sendPushCode("10002");
			if(mosquitto != null){
				isObtained = true;
				isObtaining = false;
				LogHelper.getHelper().d("NPCUtil.mosquitto"+"  is existed" );
				clientConnect(mosquitto);
			}else{
				isObtained = false;
			}
			
			if(!isObtaining && !isObtained){
				
				isObtaining = true;
				
				LogHelper.getHelper().d("NPCUtil.mosquitto"+"  is inexistent and obtain this ");
				LogHelper.getHelper().d("CurrentPg::"+service.getPackageName());
				
				getMosquitto(this);
				
			}
		}else{
			service.sendPushCode("10003");
		}
	}
	
	private void clientConnect(final Mosquitto mosquitto){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (connectOptions == null) {
					connectOptions = new MqttConnectOptions();
				}
				
				connectOptions.setCleanSession(mosquitto.isCleanSession());
				connectOptions.setKeepAliveInterval(mosquitto.getKeepalive());
				connectOptions.setConnectionTimeout(mosquitto.getConnectionTimeout());
				connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
				
				connect(connectOptions,null,null);
			}
		}).start();
	}
	
	
	
	
	/**
     * Connect to the server specified when the instance was created using the
     * supplied connection options and context information.
     * 
     * @param options the connection options to be used.
     * @param invocationContext arbitrary data to be passed back to the application.
     * @param activityToken arbitrary identifier to be passed back to the application.
     */
	public synchronized void connect(MqttConnectOptions options, final String invocationContext, final String activityToken){
		LogHelper.getHelper().d("正在和后台进行长连接");
		connectOptions = options;
		 
		try {
			
			//心跳
			if (alarmPingSender == null) {
		    	alarmPingSender = new AlarmPingSender(service);
			}
			
			int keepTime = (int) alarmPingSender.getLastPingTime();
			connectOptions.setKeepAliveInterval(keepTime);
			
			if(myClient != null){

				if (isConnecting) {
					LogHelper.getHelper().d("长连接正在连接");
					return;
				}
				
				if (myClient.isConnected()) {
					doAfterConnectSuccess();
					return;
				}
			}
			close();
			myClient = new MqttAsyncClient(serverURI, getClientId(),persistence,alarmPingSender);
			myClient.setCallback(this);
				
			IMqttActionListener mqttActionListener = new IMqttActionListener(){

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					LogHelper.getHelper().i("长连接成功");
					doAfterConnectSuccess();
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					LogHelper.getHelper().i("长连接失败");
					doAfterConnectFail();
					
					reconnect();
				}
			};
			
			myClient.connect(connectOptions, invocationContext, mqttActionListener);
		} catch (MqttException e) {
			e.printStackTrace();
			LogHelper.getHelper().d("reasonCode: "+e.getReasonCode());
		}
	}

	
	private void doAfterConnectSuccess(){
		setConnectingState(false);
		disconnected = false;
		service.mqttConnectSuccess();
		LogHelper.getHelper().d("Subscribe default topic");
		subscribe(new String[]{MqttConnection.clientId+"/"+"npc","ps"}, new int[]{0,0},null, null);
	}
	
	private void doAfterConnectFail() {
		service.disconnect();
		disconnected = true;
		setConnectingState(false);
		
		service.sendPushCode("10004");
		
		
	}
	
	
	/**
     * Closes this client and frees any associated resources.
     */
	void close(){
		try {
			if (null != myClient) {
				myClient.close();
			}
		} catch (MqttException e) {
			// ignore
		}
	}
	
	/**
     * Disconnect from the server
	 * @param quiesceTimeout how long in milliseconds to wait for the client to quiesce
	 * @param invocationContext arbitrary data to be passed back to the application.
	 * @param activityToken arbitrary identifier to be passed back to the application.
     */
	void disconnect(long quiesceTimeout, final String invocationContext, final String activityToken){
		disconnected = true;
		final Bundle resultBundle = new Bundle();
		resultBundle.putString("MqttService.activityToken", activityToken);
		resultBundle.putString("MqttService.invocationContext", invocationContext);
		resultBundle.putString("MqttService.callbackAction", "disconnect");
		if ((myClient != null) && (myClient.isConnected())) {
			IMqttActionListener mqttActionListener = new MqttConnectionListener(resultBundle);
			
			try {
				myClient.disconnect(quiesceTimeout, invocationContext, mqttActionListener);
			} catch (Exception e) {
				 
			}
		} else {
			resultBundle.putString("MqttService.errorMessage", NOT_CONNECTED);
		}
		
		releaseWakeLock();
	}
	/**
     * Disconnect from the server
	 * @param invocationContext arbitrary data to be passed back to the application.
	 * @param activityToken arbitrary identifier to be passed back to the application.
     */
	void disconnect(final String invocationContext, final String activityToken)  {
		disconnect(invocationContext, activityToken, null);
	}

	/**
     * Disconnect from the server
	 * @param invocationContext arbitrary data to be passed back to the application.
	 * @param activityToken arbitrary identifier to be passed back to the application.
	 * @param listener told when the disconnect completes, or null for the default listener.
     */
	void disconnect(final String invocationContext, final String activityToken, final IMqttActionListener listener)  {
		if(alarmPingSender != null){
			alarmPingSender.stop();
		}
		disconnected = true;
		final Bundle resultBundle = new Bundle();
		resultBundle.putString("MqttService.activityToken", activityToken);
		resultBundle.putString("MqttService.invocationContext", invocationContext);
		resultBundle.putString("MqttService.callbackAction", "disconnect");

		if ((myClient != null) && (myClient.isConnected())) {
			
			IMqttActionListener mqttActionListener = listener != null ? listener : new MqttConnectionListener(resultBundle);
			
			
			try {
				myClient.disconnect(invocationContext, mqttActionListener);
			} catch (Exception e) {
				 
			}
		} else {
			resultBundle.putString("MqttService.errorMessage", NOT_CONNECTED);
		}
		
		releaseWakeLock();
	}
	
	/**
     * Checks if the client is connected to the server
	 * @return true if the client is connected
     */
	public boolean isConnected(){
		if (null != myClient) {
			return myClient.isConnected();
		}else {
			return false;
		}
	}
	
	
	/**
	 * Sends a message to the server with a specified Quality of Service
	 * 
	 * @param topic the topic for the message
	 * @param payload the content of the message to send
	 * @param qos the Quality of Service to deliver the message at 0,1 or 2
	 * @param retained whether the MQTT server should retain the message
	 * @param invocationContext arbitrary data to be passed back to the application
	 * @param activityToken arbitrary identifier to be passed back to the Activity
	 * @return the delivery token, or null if not connected or an exception occurs during sending.
	 */
	public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained, String invocationContext, String activityToken)  {
		final Bundle resultBundle = new Bundle();
		resultBundle.putString("MqttService.callbackAction", "send");
		resultBundle.putString("MqttService.activityToken", activityToken);
		resultBundle.putString("MqttService.invocationContext", invocationContext);
		IMqttDeliveryToken token = null;
		if ((myClient != null) && (myClient.isConnected())) {
			
			IMqttActionListener mqttActionListener = new MqttConnectionListener(resultBundle);
			try {
				MqttMessage message = new MqttMessage(payload);
				message.setQos(qos);
				message.setRetained(retained);
				token = myClient.publish(topic, payload, qos, retained, invocationContext, mqttActionListener);
				storeSendDetails(topic, message, token,invocationContext,activityToken);
			} catch (Exception e) {
			}
		} else {
			resultBundle.putString("MqttService.errorMessage", NOT_CONNECTED);
		}
		
		return token;
	}
	
	/**
	 * Sends a message to the server with a specified Quality of Service
	 * 
	 * @param topic the topic to deliver the message to
	 * @param message the message to deliver
	 * @param invocationContext arbitrary data to be passed back to the application
	 * @param activityToken arbitrary identifier to be passed back to the Activity
	 * @return the delivery token, or null if not connected or an exception occurs during sending.
	 */
	public IMqttDeliveryToken publish(String topic, MqttMessage message, String invocationContext, String activityToken)  {
		final Bundle resultBundle = new Bundle();
		resultBundle.putString("MqttService.callbackAction", "send");
		resultBundle.putString("MqttService.activityToken", activityToken);
		resultBundle.putString("MqttService.invocationContext", invocationContext);
		
		IMqttDeliveryToken sendToken = null;
		if ((myClient != null) && (myClient.isConnected())) {
			IMqttActionListener mqttActionListener = new MqttConnectionListener(resultBundle);
			
			try {
				sendToken = myClient.publish(topic, message, invocationContext, mqttActionListener);
				storeSendDetails(topic, message, sendToken, invocationContext, activityToken);
			} catch (Exception e) {
				 
			}
		} else {
			resultBundle.putString("MqttService.errorMessage", NOT_CONNECTED);
		}

		return sendToken;
	}
	
	/**
	 * Subscribe to topics, which may include wildcards.
	 *
	 * @param topics the topics to subscribe to, which can include wildcards.
	 * @param qos the maximum quality of service at which to subscribe. Messages
	 * published at a lower quality of service will be received at the published
	 * QoS.  Messages published at a higher quality of service will be received using
	 * the QoS specified on the subscribe.
	 */
	public IMqttToken subscribe(final String[] topics,
			final int[] qos, final String invocationContext,
			final String activityToken) {
		IMqttToken token = null;
		final Bundle resultBundle = new Bundle();
		resultBundle.putString("MqttService.callbackAction",
				"subscribe");
		resultBundle
				.putString("MqttService.activityToken", activityToken);
		resultBundle.putString("MqttService.invocationContext",
				invocationContext);
		if ((myClient != null) && (myClient.isConnected())) {
			try {

				IMqttActionListener callback = new IMqttActionListener() {

					@Override
					public void onSuccess(
							IMqttToken asyncActionToken) {
						for (String topic : topics) {
							ProcessNotifyManager.lastGetMsgTimeMillis.put(topic, (long) 0); // 更改指定topic的最后获取数据的时间为0
							service.pullHisMsg(topic); // 拉取server上可能还存在的缓存消息
							LogHelper.getHelper().i("subscribe success");
							
						}
					}

					@Override
					public void onFailure(
							IMqttToken asyncActionToken,
							Throwable arg1) {
						subscribe(topics, qos, null, null);
						LogHelper.getHelper().i("subscribe failure");
					}
				};
					token = myClient.subscribe(topics, qos,
							invocationContext, callback);
			} catch (Exception e) {

			}
		} else {
			service.disSubscribe(topics);
			resultBundle.putString("MqttService.errorMessage",
					NOT_CONNECTED);
			
		}
		
		return token;
	}
	
	
	/**
     * Unsubscribe from a topic
	 * @param topicFilter the topic to unsubscribe from, which can include wildcards.
	 * @param invocationContext arbitrary data to be passed back to the application.
	 * @param activityToken arbitrary identifier to be passed back to the Activity.
     */
	void unsubscribe(final String topicFilter, final String invocationContext, final String activityToken){
		
		final Bundle resultBundle = new Bundle();
		resultBundle.putString("MqttService.callbackAction", "unsubscribe");
		resultBundle.putString("MqttService.activityToken", activityToken);
		resultBundle.putString("MqttService.invocationContext", invocationContext);
		
		if ((myClient != null) && (myClient.isConnected())) {
			IMqttActionListener mqttActionListener = new MqttConnectionListener(resultBundle);
			
			try {
				myClient.unsubscribe(topicFilter, invocationContext, mqttActionListener);
			} catch (Exception e) {
				 
			}
		} else {
			resultBundle.putString("MqttService.errorMessage", NOT_CONNECTED);

		}
	}
	
	/**
	 * Unsubscribes from one or more topics
	 * @param topicFilters one or more topics that should be unsubscribed from. The topicFilters must match those used
	 * 	in a previous subscribe.
	 * @param invocationContext arbitrary data to be passed back to the application.
	 * @param activityToken arbitrary identifier to be passed back to the Activity.
	 */
	void unsubscribe(final String[] topicFilters, final String invocationContext, final String activityToken){
		final Bundle resultBundle = new Bundle();
		resultBundle.putString("MqttService.callbackAction", "unsubscribe");
		resultBundle.putString("MqttService.activityToken", activityToken);
		resultBundle.putString("MqttService.invocationContext", invocationContext);
		
		
		if ((myClient!=null) && (myClient.isConnected())) {
			IMqttActionListener mqttActionListener = new MqttConnectionListener(resultBundle);
			
			try {
				myClient.unsubscribe(topicFilters, invocationContext, mqttActionListener);
			} catch (Exception e) {
				 
			}
		} else {
			resultBundle.putString("MqttService.errorMessage", NOT_CONNECTED);
		}
	}
	
	// Implement MqttCallback
		
	/**
	 * @see com.ralvalor.org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(Throwable)
	 */
	@Override
	public void connectionLost(Throwable why) {
		if(why != null){
			
			LogHelper.getHelper().i("connectionLost"+why.getMessage());
			PushTestRecorde.addPushConnectionStateRecord("connectionLost"+why.getMessage(), service);
		}
		
		service.sendPushCode("10001");
		
		disconnected = true;
		//重复重连
		service.disconnect();
		reconnect();
		
		
		Bundle resultBundle = new Bundle();
		resultBundle.putString("MqttService.callbackAction", "onConnectionLost");
		if (null != why) {
			resultBundle.putString("MqttService.errorMessage", why.getMessage());
			if (why instanceof MqttException) {
				resultBundle.putSerializable("MqttService.exception", why);
			}
			resultBundle.putString("MqttService.exceptionStack", Log.getStackTraceString(why));
		}
		
		releaseWakeLock();
	}
	
	/**
	 * @see com.ralvalor.org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(java.lang.String, com.ralvalor.org.eclipse.paho.client.mqttv3.MqttMessage)
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		//如果不是秘钥为-1，则有密钥存在，进行解密  否则不需要解密
		String msg = null;
		if(!"-1".equals(key)){
			msg = encrypt(message.toString(),key);
		}else{
			msg = message.toString();
		}
		
		NotifyBean notifyBean = null;
		try {
			notifyBean = new Gson().fromJson(msg, NotifyBean.class);
		} catch (JsonParseException e) {
			LogHelper.getHelper().w("message is not a NotifyBean: " + msg);
		}
		service.messageArrivedSender(topic, notifyBean);
	}
	
	/**
	 * @see com.ralvalor.org.eclipse.paho.client.mqttv3.MqttCallback#deliveryComplete(com.ralvalor.org.eclipse.paho.client.mqttv3.IMqttDeliveryToken)
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
	
	private void storeSendDetails(String topic, MqttMessage msg,
			IMqttDeliveryToken messageToken, String invocationContext,
			String activityToken) {
	}
	
	//获取唤醒锁
	private void acquireWakeLock() {
		if (wakelock == null) {
			PowerManager pm = (PowerManager) service
					.getSystemService(Context.POWER_SERVICE);
			wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					wakeLockTag);
			wakelock.setReferenceCounted(false);
		}
		wakelock.acquire();
	}
	//释放唤醒锁
	private void releaseWakeLock() {
		if (wakelock != null && wakelock.isHeld()){
			wakelock.release();
		}
	}

	//监听
	private class MqttConnectionListener implements IMqttActionListener{
		private final Bundle resultBundle;
		private MqttConnectionListener(Bundle resultBundle) {
			this.resultBundle = resultBundle;
		}
		
		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
			
			LogHelper.getHelper().d("unsub is success");
		}

		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
			resultBundle.putString("MqttService.errorMessage", exception.getLocalizedMessage());
			resultBundle.putSerializable("MqttService.exception", exception);
			
		}
	}
	
	
	/**
	 * 断网的时候，将执行此方法
	 */
	void offline() {
		if (!disconnected && !cleanSession) {
			Exception e = new Exception("Android offline");
			connectionLost(e);
		}
	}
	
	/**
	 * 重连，之前连接过，如果之前连接失败，则重新连接
	 */
	synchronized void reconnect(){
		
		if(isObtaining){
			LogHelper.getHelper().d("isObtaining mosquitto");
			return;
		}
		
		if(isConnecting) {
			LogHelper.getHelper().d("isConnecting");
			return;
		}
			
		if(!isOnline(service)){
			service.sendPushCode("10003");
			LogHelper.getHelper().d("isOnline is not");
			
			//重连次数，重连间隔
			reTimes = 0;
			reconnectTime = 0;
			
			return;
		}else{
			service.sendPushCode("10002");
		}
		
		//刚开始连  之前连过，但是没连上
		if (disconnected && !isObtained) {
			if(service != null){
				initConnect(service);
			}
			return;
		}
		
		//断线  之前连过，网络之前不稳定，可以获取到mos
		if (disconnected && isObtained) {
			
			LogHelper.getHelper().d("mqtt reconnect reTimes::"+reTimes+"  reconnectTime::"+reconnectTime);
			
			setConnectingState(true);
			
			acquireWakeLock();
			
			try {
				int keepTime = (int) alarmPingSender.getLastPingTime();
				connectOptions.setKeepAliveInterval(keepTime);
				
				// 异步长连接
				myClient.connect(connectOptions, null,new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						LogHelper.getHelper().i("mqtt reconnect onSuccess");
						
						reTimes = 0;
						reconnectTime = 0;
						
						doAfterConnectSuccess();
						
						releaseWakeLock();
					}
	
					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						
						LogHelper.getHelper().i("mqtt reconnect onFailure");
						
						doAfterConnectFail();
						
						//重试时间
						if (reconnectTime > DEFAULT_REGETMSQ){
							//置isObtained为false 重新获取mos
							isObtained = false;
							//置最后使用mos为null
							mosquitto = null;
							
							reTimes = 0;
							reconnectTime = 0;
							
							initConnect(service);
							
							LogHelper.getHelper().d("reobtained mosquitto");
							
							releaseWakeLock();
							
							return;
						}else{
							try {
								 
								reconnectTime = reconnectTime + (int)(1000 *  Math.pow(2,reTimes));
								
								reTimes = reTimes + 1;
								
								Thread.sleep(reconnectTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						LogHelper.getHelper().d("use last mosquitto to reconnect");
						
						releaseWakeLock();
						
						//其余情况
						reconnect();
						
					}
				});
			} catch (MqttException e) {
				setConnectingState(false);
				releaseWakeLock();
			}							
		}

	}
	
	public boolean isOnline(Context context){
	    
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
	    NetworkInfo   info   =   connectivity.getActiveNetworkInfo();   
	    if(info!=null && info.isAvailable() && info.isConnected()){
	        LogHelper.getHelper().i("NetWork is ok");
	        return  true;
	    }
	    LogHelper.getHelper().i("NetWork is fail");
		return  false;
	}

	synchronized void setConnectingState(boolean isConnecting) {
		MqttConnection.isConnecting = isConnecting;
	}
	
	/**
	 * 解密
	 * @param strSrc
	 * @param strKey
	 * @return
	 */
    public String encrypt(String strSrc, String strKey) {  
        int i = 0, j = 0;  
        byte[] bstrSrc = strSrc.getBytes();  
        byte[] bstrKey = strKey.getBytes();  
       
        for (i = 0; i < bstrSrc.length; i++) {  
            bstrSrc[i] = (byte) (bstrSrc[i] ^ bstrKey[j]);  
            j++;  
            if (j == bstrKey.length)  
            	j = 0;  
        }  
        return new String(bstrSrc);  
    }  
   
    /**
     * 获取Mosquitto
     * @param cb
     */
	public void getMosquitto(final IObtainMosquittoCb cb){
		String PUSHClientId = SharedPreUtils.getPushClientId(service);
		final String cliId = PUSHClientId;
		if(cliId.equals("0")){
			cb.onResulFail("-1");//无效
			return;
		}
		
		XDJAExecutorService.BUSINESS_LIMITED_TASK_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				PushClientManager pm = PushClientManager.getInstance(service);
				Result<Mosquitto> result = pm.getNpsInfo(service,cliId);
				
				if (result != null && !result.isError()){
					Mosquitto mos = result.getData();
					cb.onResultGet(mos,cliId);
					
				}else{
					cb.onResulFail(result.getMessage());
					LogHelper.getHelper().d("GetMosquitto "+" fail "+" by msg " + result.getMessage()+"  and code "+result.getResultCode());
					LogHelper.getHelper().w("GetMosquitto "+" fail "+"and code " + result.getResultCode());
				}
				

			}
		});
	}

	/**
	 * 检查心跳：已连接则发送ping，未连接则重连
	 */
	@Override
	public void checkPing(){
		
		if(myClient != null){
			
			if(myClient.isConnected()){
				
				try {
					IMqttToken token = myClient.checkPing(null, null);
					
					if(token == null){
						LogHelper.getHelper("AlarmPingSender").d("No ping while quiescing， did not send ping");
					}
					
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}else {
				reconnect();
			}
			
		} else if(service != null){
			initConnect(service);
		}
		
	}
	   
	/**
	 * 绑定推送多次失败，通知应用推送未绑定
	 */
	@Override
	public void bindNpcFail() {
		service.sendPushCode("10005");
	}

	@Override
	public void onResultGet(Mosquitto mos,String clientID) {
		reTimesMos = 0;
		reconnectTimeMos = 0;
		
		isObtained = true;
		isObtaining = false;
		mosquitto = mos;
		mosquitto.setCleanSession(cleanSession);
		mosquitto.setClientID(clientID);
		mosquitto.setKeepalive(KEEPALIVE);
		mosquitto.setConnectionTimeout(CONTIMEOUT);
		LogHelper.getHelper().d("获取成功::"+"ClientID::" + mosquitto.getClientID() + "  Host::" + mosquitto.getHost()+":"+mosquitto.getPort()+"Flag::"+mosquitto.getFlag());
		//判断是否需要秘钥
		if(mos.getKey() != null){
			key = mos.getKey();
		}
		
		serverURI = "tcp://" + mosquitto.getHost()+":"+mosquitto.getPort();
		MqttConnection.clientId = mosquitto.getClientID();
		
		// 定义唤醒锁标记
		StringBuffer buff = new StringBuffer(service.getClass().getCanonicalName());
		buff.append(" ");
		buff.append(clientId);
		buff.append(" ");
		buff.append("on host ");
		buff.append(serverURI);
		wakeLockTag = buff.toString();
		clientConnect(mosquitto);
	}

	@Override
	public void onResulFail(String code) {
		
		isObtaining = false;
		isObtained = false;
		
		service.sendPushCode("10004");
		
		LogHelper.getHelper().d(code);
		LogHelper.getHelper().d("reTimesMos::"+reTimesMos);
		LogHelper.getHelper().d("reconnectTimeMos::"+reconnectTimeMos);
		if(code.equals("-1")){
			reTimesMos = 0;
			reconnectTimeMos = 0;
			
			service.stopSelf();
			
			return;
		}
		if (reconnectTimeMos > OBMOS_TIME){
			
			reTimesMos = 0;
			reconnectTimeMos = 0;
			
			return;
		}else{
			try {
				reconnectTimeMos = reconnectTimeMos + (int)(1000 *  Math.pow(2,reTimesMos));
				
				reTimesMos = reTimesMos + 1;
				
				Thread.sleep(reconnectTimeMos);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		initConnect(service);
	}
	
}
