/*
 * Runs a VPN client service that logs in through a socket object obtained from
 * MainActivity.GetInstance(), then builds a tun interface and forwards its outgoing packets to
 * that object. Clients bind and call play through the IRemoteService binder. play polls the login
 * status, goes foreground with a notification and starts a thread running this service's run
 * method. run derives the route prefix and mask length, configure establishes the interface from a
 * compact parameter string, and runio reads packets until the socket object's stop flag turns
 * false. stop and onDestroy clear that flag, join the thread and release the socket, while status
 * fields are shared between binder calls and the worker thread.
 */
package aldaza.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Enumeration;

public class ToyVpnService extends VpnService implements Runnable {
	 private static final int NOTIFICATION_ID = 1;

	  /**
	   * Parameter-type lists used by onCreate to look up setForeground(boolean),
	   * startForeground(int, Notification) and stopForeground(boolean) by reflection.
	   */
	  private static final Class<?>[] mSetForegroundSignature = new Class[] {
	         boolean.class};
	  private static final Class<?>[] mStartForegroundSignature = new Class[] {
	        int.class, Notification.class};
	  private static final Class<?>[] mStopForegroundSignature = new Class[] {
	        boolean.class}; 
	
	private static final String TAG = "ToyVpnService";
	/**
	 * Set by play from MainActivity.GetInstance() and cleared in onDestroy; binder calls, run and
	 * runio all drive the login and packet I/O through it.
	 */
	private MainActivity mSocketInteface=null;
	private Thread mThread;
	private ParcelFileDescriptor mInterface;
	private String mParameters;
	/**
	 * Selects the reflection branch in startForegroundCompat and stopForegroundCompat; while
	 * false, those methods decide by SDK level instead.
	 */
	private boolean mReflectFlg=false;
	/**
	 * Error text gathered by run and runio as " [ exception ] " pieces; get() returns it once and
	 * then empties it.
	 */
	private String m_errorRecord="";
	
	protected String m_strIP="";
	protected String m_strRouteIP="";
	protected String m_strNetMask="";
	/**
	 * Cleared by stopLogin or stop so play's polling loop returns early; play sets it back to true
	 * on entry.
	 */
	private boolean m_bConnect=true;
	/**
	 * Progress seen through getHandleShake: 0 after stop, 1 once the worker thread is started, 2
	 * when configure established an interface, -1 when establish gave none.
	 */
	private int m_iHandleShake=0;
	/**
	 * Bind status: 1 on onBind and play, -1 on onUnbind, 0 after stop or whenever getBindState
	 * finds no socket object.
	 */
	private int m_iBindState=0;
	private NotificationManager m_NotificationManager=null;
	private Notification m_Notification=null;
	private Notification.Builder m_Builder=null;
	private PendingIntent mConfigureIntent;
	
	  private Method mSetForeground;
	  private Method mStartForeground;
	  private Method mStopForeground;
	  private Object[] mSetForegroundArgs = new Object[1];
	  private Object[] mStartForegroundArgs = new Object[2];
	  private Object[] mStopForegroundArgs = new Object[1];
	  /**
	   * Set to this in onCreate so play, which runs inside the anonymous binder class, can pass
	   * the service as the Runnable of the worker thread.
	   */
	  private ToyVpnService serviceHandle=null;
		
		 private String getWIFIIpAddress(){
			   WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			   WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			   int i = wifiInfo.getIpAddress();
			   return String.format("%d.%d.%d.%d", (i & 0xff), (i >> 8 & 0xff), (i >> 16 & 0xff), (i >> 24 & 0xff));
		}
		
		private String get3GIpAddress(){
			  String ipList = "";
			  try{
				    for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();)
				    {
				        NetworkInterface intf = en.nextElement();
				        for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				        {
				            InetAddress inetAddress = enumIpAddr.nextElement();
				            if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address))
				            {
				                String ipAddress=inetAddress.getHostAddress().toString();
				                ipList+=ipAddress;
				                ipList+=",";
				            }
				        }
				    }
			  }
			  catch (Exception ex)
			  {
			      ex.printStackTrace();
			  }
			  return ipList;
		}
	  private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		  public  String getIp(){
			   return m_strIP;
		  }
		  public void stopLogin(){
			  m_bConnect=false;
		  }
		  public int getHandleShake(){
			   return m_iHandleShake;
		  }
		  public int getBindState(){
			  // With no socket object yet, or after onDestroy, the bind state is reported as 0
			  // whatever was stored.
			  if(null==mSocketInteface){
				  m_iBindState=0;
			  }
			   return m_iBindState;
		  }
		  public void setBindState(int iState){
			   m_iBindState=iState;
		  }
		  public  void stop() throws RemoteException{
			try{	  
				Log.i(TAG,"service stop");
				m_bConnect=false;
				m_iHandleShake=0;
				m_iBindState=0;
				if(mSocketInteface!=null){
					// A false stop flag ends runio's read loop. The thread is joined before
					// UnInitSocket so the loop is no longer using the socket when it is released.
					mSocketInteface.SetStopFlag(false);
				    //等待线程zhong
					if(mThread!=null){
				       mThread.join();
					}
					mSocketInteface.UnInitSocket();
				} 
				stopForegroundCompat(NOTIFICATION_ID);      
	    	   stopSelf();
		}
		catch(Exception e){
				e.printStackTrace();
		}

		  };
		  // Returns pending error text first and clears it. Otherwise it returns the socket
		  // object's login status as a string, or "-1" when there is no socket object or the query
		  // throws.
		  public String get() throws RemoteException {
			   String result="-1";
			  if(!m_errorRecord.isEmpty()){
				   result = m_errorRecord; 
				   m_errorRecord="";
			   }
			   else{
			       try {
			    	   if(mSocketInteface!=null){
			    	     int isLogin=mSocketInteface.IsSocketLogin();
			    	     result = Integer.toString(isLogin);
			    	   }
				    } catch (Exception e) {
						e.printStackTrace();
					}
			   }
			   return result; 
		  };

		  public boolean isConnectedToWifi() {
		        ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		        return (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
		  }

		  public String getGWMacAddressFromWifiInfo() {
			    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			    // The access point's MAC. When it is unknown (null, or the placeholder that hides
			    // it), "" leaves the id to ANDROID_ID.
			    String bssid = wifiInfo.getBSSID();
			    // The BSSID serves as the gateway id; an empty result makes play fall back to
			    // ANDROID_ID.
			    return bssid == null || bssid.equals("02:00:00:00:00:00") ? "" : bssid;
		  }

		  // Returns the final status as a string: "2" on success, "status errortext" on a rejected
		  // login, the last status on timeout or stopLogin, and "-2" if anything throws. Without a
		  // socket object it returns "-1".
		  public  String play(String strGroup,String strAccount,String strPwd) throws RemoteException {
			  int result=-1;
			  m_bConnect=true;
			  m_iBindState=1;
			  String sAndroidID="";
			    //wifi
				boolean bWifi=isConnectedToWifi();
			    if(bWifi){
			    	sAndroidID =this.getGWMacAddressFromWifiInfo();
			    	// A Wi-Fi gateway id such as "AA:BB:CC:00:11:22" becomes "aabbcc001122".
			    	sAndroidID=sAndroidID.toLowerCase();
			    	sAndroidID=sAndroidID.replace(":", "");
			    }
			    if(sAndroidID.isEmpty()){
			       // Used when not on Wi-Fi or the BSSID was unknown; the id then reads "android_"
			       // followed by the device's ANDROID_ID.
			       String android_id = Settings.Secure.getString(ToyVpnService.this.getContentResolver(),Settings.Secure.ANDROID_ID); 
			       sAndroidID="android_";
			       sAndroidID+=android_id;
			    }
			    Log.i("sdk", "gw mac:"+sAndroidID);
			  try
			  {  
		           mSocketInteface= MainActivity.GetInstance();
		           Log.i("sdk","Service-->play");
		           Log.i("sdk",strGroup);
		           Log.i("sdk",strAccount);
		          if(mSocketInteface!=null){
			         String localiplist= get3GIpAddress();
			         // Clears any output stream left from an earlier session; runio installs the
			         // new interface's stream once it exists.
			         mSocketInteface.setOutput(null);
			    	 int isLogin=-1;
			    	 mSocketInteface.InitSocket(strGroup, strAccount, strPwd,localiplist,sAndroidID);
			         Log.i(TAG, "Login start");
			         //30sec
			         for(int icnt=0;icnt<30;icnt++){
			        	if(!m_bConnect){
			        		// stopLogin or stop cleared m_bConnect; the socket is not
			        		// uninitialised on this path, and the last polled status is returned.
			        		return  Integer.toString(isLogin);
			        	}
			        	isLogin=mSocketInteface.IsSocketLogin();
			        	if(2==isLogin){
			        	  Log.i(TAG, "Login succeed");
			        	  break;
			        	}
			        	else{
			        		if((4==isLogin)||(1==isLogin)){
				        		Log.i(TAG, "Logining");
				        		Thread.sleep(1000);
			                }
			                else{
			        		   Log.i(TAG, "Login failed");
			        		   // Error text is read before UnInitSocket, since it comes from the
			        		   // socket object that is about to be released.
			        		   String strError=mSocketInteface.GetResultInfo(0);
			        		   mSocketInteface.UnInitSocket();
			        		   return Integer.toString(isLogin)+" "+strError;
			                }
			        	}
			         }
			         if(2!=isLogin){
			        	 Log.i(TAG, "Login timed out");
			        	 mSocketInteface.UnInitSocket();
			        	 return Integer.toString(isLogin);
			         }
			         // After a successful login, GetResultInfo(0) holds the assigned address. run,
			         // handshake and the session name all rely on m_strIP being set before the
			         // thread starts.
			         m_strIP=mSocketInteface.GetResultInfo(0);
			         m_Builder.setContentText("Teamlink VPN "+m_strIP);
			         
			         // build() exists from API 16 and getNotification() from API 11. Below API 11,
			         // m_Notification keeps its previous value.
			         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			        	   m_Notification = m_Builder.build();
		             } 
			         else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			        	   m_Notification = m_Builder.getNotification();
		             }  
			         startForegroundCompat(NOTIFICATION_ID, m_Notification);
			         // The thread runs this service's synchronized run method. m_iHandleShake is
			         // set to 1 before start, so the thread's own update to 2 or -1 comes after
			         // it.
			         mThread = new Thread(serviceHandle, "ToyVpnThread");
			         m_iHandleShake=1;
			         mThread.start();
			         result=isLogin;
		      }
		     } 
			catch (Exception e) {
	    		e.printStackTrace();
				result=-2;
			}
		   return Integer.toString(result);
		  }; 
	  };
	  
	  @Override
	  public IBinder onBind(Intent intent) {
		    Log.i(TAG,"service onbind");
		    // Marks the service as bound; the same binder object is returned for every bind
		    // intent.
		    m_iBindState=1;
	        return mBinder;
	    }
	  
	  public void onRebind(Intent intent) {
		  Log.i(TAG,"service onRebind");
	  }
	  
	  @Override
	  public void onTaskRemoved(Intent rootIntent) {
		  Log.i(TAG,"service onTaskRemoved");
	  }
	  
      @Override
      public void onCreate() {
    	// Assigned before anything else so play can later hand the service to a new Thread.
    	serviceHandle=this;
        super.onCreate();
        m_NotificationManager= (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
        
        try {
        	// Looks up the framework's startForeground and stopForeground methods; if either is
        	// missing, both references are nulled together.
        	mStartForeground = ToyVpnService.class.getMethod("startForeground",mStartForegroundSignature);
        	mStopForeground = ToyVpnService.class.getMethod("stopForeground",mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStartForeground = mStopForeground = null;
        }
        try {
        	mSetForeground = getClass().getMethod("setForeground",mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            // The service cannot go foreground without one of the two APIs, so creation fails
            // outright.
            if (mStartForeground == null) throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
        }
        m_Builder = new Notification.Builder(this);
        Intent notificationIntent = new Intent(this, ToyVpnClient.class);
        // Tapping the notification opens ToyVpnClient. play fills in the content text with the
        // assigned address once login succeeds.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        m_Builder.setContentIntent(contentIntent);
        m_Builder.setSmallIcon(R.drawable.program_icon);
        m_Builder.setTicker("Foreground Service Start");
        m_Builder.setContentTitle("Foreground Service");
        
      }

      /**
       * Invokes the given method reflectively on this service.
       */
      void invokeMethod(Method method, Object[] args) {
        try {
            // Any exception thrown by the invoked method is logged and swallowed, so callers
            // cannot tell whether the call took effect.
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
        }
    }
      
      /**
       * This is a wrapper around the new startForeground method, using the older
       * APIs if it is not available.
       */
      void startForegroundCompat(int id, Notification notification) {
          // Reflection path: use startForeground if it was found.
          if (mReflectFlg) {
              // Prefers the reflected startForeground. Otherwise it calls setForeground(true) and
              // posts the notification itself, since setForeground shows none.
              if (mStartForeground != null) {
                  mStartForegroundArgs[0] = Integer.valueOf(id);
                  mStartForegroundArgs[1] = notification;
                  invokeMethod(mStartForeground, mStartForegroundArgs);
                  return;
              }

              mSetForegroundArgs[0] = Boolean.TRUE;
              invokeMethod(mSetForeground, mSetForegroundArgs);
              m_NotificationManager.notify(id, notification);
              return;
          }
          
          // startForeground is called directly from API 5 on. Older systems go through the
          // reflected setForeground and an explicit notify.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
        	  startForeground(id, notification);
          }
          else{
        	  // Fall back on the old API.
        	  mSetForegroundArgs[0] = Boolean.TRUE;
              invokeMethod(mSetForeground, mSetForegroundArgs);
              m_NotificationManager.notify(id, notification);
              return;
          }
      }

      /**
       * This is a wrapper around the new stopForeground method, using the older
       * APIs if it is not available.
       */
      void stopForegroundCompat(int id) {
          // Reflection path: use stopForeground if it was found.
          if (mReflectFlg) {
              if (mStopForeground != null) {
                // TRUE asks stopForeground to remove the notification as well.
                mStopForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(mStopForeground, mStopForegroundArgs);
                return;
              }
               // Fall back on the old API.  Note to cancel BEFORE changing the
              // foreground state, since we could be killed at that point.
  

      	      m_NotificationManager.cancel(id);
              mSetForegroundArgs[0] = Boolean.FALSE;
              invokeMethod(mSetForeground, mSetForegroundArgs);
              return;
              
          }    
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
	        // Passing true removes the notification along with the foreground state.
	        stopForeground(true);
          }
          else{
        	  // Fall back on the old API.  Note to cancel BEFORE changing the
              // foreground state, since we could be killed at that point.  
              m_NotificationManager.cancel(id);
              mSetForegroundArgs[0] = Boolean.FALSE;
              invokeMethod(mSetForeground, mSetForegroundArgs);
              return;
          }
      }
	  
	  @Override
	  public void onDestroy() {
		    Log.i(TAG,"service onDestroy");
		    if (mThread != null) {
		      // Stops the I/O thread and waits for it to end, then releases the socket and leaves
		      // the foreground.
		      if(mSocketInteface!=null){
		    	  // Clearing the stop flag lets runio's loop end on its next check.
		    	  mSocketInteface.SetStopFlag(false);
		      }
		      // Interrupting wakes runio from Thread.sleep; runio catches InterruptedException and
		      // returns, so join can finish.
		      mThread.interrupt();
		      try {
		    	  mThread.join();
		      } catch (InterruptedException e) {
		      }
		      mThread=null;
		    }
			if(mSocketInteface!=null){  
				mSocketInteface.UnInitSocket();
			}
			// After this, getBindState reports 0, and play must fetch the socket object again.
			mSocketInteface=null;
			stopForegroundCompat(NOTIFICATION_ID);
	  }
	  
	  private int convertIpToInt(String strIP){
		    int iNumIP=0;
		    try {
		            InetAddress address;
		            address = InetAddress.getByName(strIP);
		            byte bytes[] = address.getAddress();
		            iNumIP = ((bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) <<8 ) | ((bytes[0] & 0xFF) ) ;
		    } catch (Exception e) {
		    }
		     return  iNumIP;
	  }
	  
	  private String convertIpToString(int nIP){
		     String strIP="";
		     try 
	         {
	             StringBuffer sb = new StringBuffer();
		         int value = nIP >> 0 & 0xFF;
		         sb.append(String.valueOf(value) + ".");
		         value = nIP >> 8 & 0xFF;
		         sb.append(String.valueOf(value) + ".");
		         value = nIP >> 16 & 0xFF;
		         sb.append(String.valueOf(value) + ".");
		         value = nIP >> 24 & 0xFF;
		         sb.append(value);
		         strIP=sb.toString();
	        } 
	        catch (Exception e) { 
	        	
	        }
		     return  strIP;
	  }
	  
	  private String ConvertNetMask(String strNetMask){
		    
		   // String.split takes a regular expression in which "." matches any character, so dots
		   // are swapped for ';' before splitting.
		   strNetMask=strNetMask.replace('.', ';');
           String[] sAryPop=strNetMask.split(";");
		   int iMaskLen=0;
		   for(int i=0;i<4;i++){
			   String strParam=sAryPop[i];
			   Integer A=Integer.parseInt(strParam);
			   int iTmp=0;
			   if(A==0){
			      iTmp=0;
		       }
			   else{
			    do{ 
		           if(1==(A&1)) { 
		        	   iTmp++;
		           } 
		           A=(A>>1)&255; 
		        }while((A)!=(0)); 
			   }
		       iMaskLen+=iTmp;
		    } 
		    return Integer.toString(iMaskLen);
	  }
	  
	  @Override
	  public boolean onUnbind(Intent intent){
		 Log.i(TAG,"service onUnbind");
		 // -1 tells getBindState callers the client has unbound.
		 m_iBindState=-1;
		 return super.onUnbind(intent);
	  }
	  
     /**
      * Decodes the buffer's remaining bytes as UTF-8 through a read-only view, so the caller's
      * buffer position is not moved. Malformed input makes the decoder throw, and "" is returned.
      */
     public static String getString(final ByteBuffer buffer)  
     {  
    	 String charset = null;  
    	 String Result="";
    	 try{
		    //从byte[]到字符串  
		    charset = "UTF-8";   
		    CharsetDecoder decoder = Charset.forName(charset).newDecoder();  
		    CharBuffer charBuffer = decoder.decode(buffer.asReadOnlyBuffer());  
		    Result=charBuffer.toString();
    	 }
    	 catch ( Exception ex )  
    	 {  	
             ex.printStackTrace();  
    	 	
    	 }
    	return Result;  
     }  
	  
	  
	  
	  /**
	   * Synchronized on the service itself. Any exception is appended to m_errorRecord so a later
	   * get() can report it.
	   */
	  @Override synchronized
	  public void run() {
		 try {
		      Log.i(TAG, "Starting");
		      String strNetMask="";
		      strNetMask=mSocketInteface.GetResultInfo(1);
		      int iNumIP=convertIpToInt(m_strIP);
		      int iNumMask=convertIpToInt(strNetMask);
		      int iNumRouteIP=iNumIP&iNumMask;
		      m_strRouteIP=convertIpToString(iNumRouteIP);
		      // handshake reads m_strNetMask and m_strRouteIP, so both must be computed before
		      // runio is called.
		      m_strNetMask=ConvertNetMask(strNetMask);
		      //配置完成
		      runio();
		      Log.i(TAG, "Giving up");
		 } catch (Exception e) {
			 m_errorRecord+=" [ ";
			 m_errorRecord+=e.toString();
			 m_errorRecord+=" ] ";
		     Log.i(TAG, "Got " + e.toString());
		 } finally {
		      try {
		    	  if(mInterface!=null){
		              mInterface.close();
		    	  } 
		      } catch (Exception e) {
		    	  
		      }
		      // mParameters is cleared together with the interface, so a later configure never
		      // takes the reuse path with a closed descriptor.
		      mInterface = null;
		      mParameters = null;
		      Log.i(TAG, "Exiting");
		 }
	  }
	  
	  private boolean runio()  throws Exception {
	 		Log.i(TAG,"service run server");
			boolean isAndOK=false;
		   try{
	         FileInputStream in=null;
	         FileOutputStream out=null;
	         // handshake sets mInterface through configure. When establish gives nothing, runio
	         // returns false without entering the loop.
	         handshake(); 
	         isAndOK=true;
	         if(mInterface!=null){
	        	in = new FileInputStream(mInterface.getFileDescriptor());  
	            out = new FileOutputStream(mInterface.getFileDescriptor()); 
	            // Hands the interface's output stream to the socket object, which keeps it until
	            // play resets it to null.
	            mSocketInteface.setOutput(out);
	        	ByteBuffer packet = ByteBuffer.allocate(32767);
		        ByteBuffer packet_r = ByteBuffer.allocate(32767);
		        //进入死循环
		        while (mSocketInteface.GetStopFlag()) { 
		            // Each read returns one outgoing packet from the tun descriptor; its byte
		            // count goes to WriteByStun with the whole backing array.
		            int length = in.read(packet.array());  
		            if (length > 0) {
		              packet.limit(length);
		              Log.i("Sending paket", length + "");
		              mSocketInteface.WriteByStun("",1,packet.array(), length);
		              packet.clear();
		             
		            } 
		            else {
		              // A read of zero or fewer bytes backs off for 10 ms instead of spinning.
		              Thread.sleep(10);
		            }
		         }
	        } 
		    else{
		    	  isAndOK=false;
		    }
		   }
		   catch(InterruptedException e){
			   
		   }
		   catch(Exception e)
		   {
			 	 // Errors in the loop end it quietly. They are recorded for get() rather than
			 	 // rethrown, so run's own catch does not see them.
			 	 m_errorRecord+=" [ ";
				 m_errorRecord+=e.toString();
				 m_errorRecord+=" ] ";
			     Log.i(TAG, "Got " + e.toString());
		   }
	       return isAndOK;  
       }
	  
	  public void  ParseRouterTabel(Builder builder){
		   // Entries are ';'-separated, each as "net,mask,addr,property,list", where the list is
		   // ':'-separated. An empty table adds no routes.
		   String RouteTablestr=mSocketInteface.GetResultInfo(2);
		   if(!RouteTablestr.equals("")){
		   try{
			   String strAddr=mSocketInteface.GetResultInfo(0);
			   String[] RouterArrays = RouteTablestr.split(";");
			   for(int i=0;i<RouterArrays.length;i++){ 
				  boolean bflag=false;
				  String[] InfoArr=RouterArrays[i].split(",");
				  // Entries with fewer than five fields are skipped. An exception stops parsing
				  // the rest, but routes already added stay on the builder.
				  if(InfoArr.length>=5){
					  String[] ExceptAddr=InfoArr[4].split(":");
					  int iRouteProperty=Integer.parseInt(InfoArr[3]);
					  String strMask=new String();
					  strMask=ConvertNetMask(InfoArr[1]);
					  for(int j=0;j<ExceptAddr.length;j++){
						  if(iRouteProperty<10){
							  Log.i(TAG, "nan "+strAddr+"-----"+ExceptAddr[j]);
		                      if(strAddr.equals(ExceptAddr[j])){
		                    	 bflag=true;
		                      }
						  }
						  else{
							  // For property 10 or more, the route is added only when the local
							  // address is listed and differs from the entry's third field.
							  if(strAddr.equals(ExceptAddr[j])){
								if(!strAddr.equals(InfoArr[2])){
							     builder.addRoute(InfoArr[0], Integer.parseInt(strMask));
								}
							  }
						  }
					  }
					  if((!bflag)&&(iRouteProperty<10)){
						 //local add route----
						 builder.addRoute(InfoArr[0], Integer.parseInt(strMask));
					  }
				  }
			   }
		   }
		   catch(Exception e){
			  Log.i(TAG, "ParseRouterTabel error---------------"+e);
		   }
		  }
	  }
    
	  
	  private void handshake() throws Exception {
		  String strParam=new String();
		  strParam="m,1280"; 
		  strParam+=" "; 
		  strParam+="a,"; 
	      strParam+=m_strIP;
	      strParam+=","; 
	      strParam+=m_strNetMask; 
	      strParam+=" "; 
	      strParam+="r,"; 
	      strParam+=m_strRouteIP; 
	      strParam+=","; 
	      strParam+=m_strNetMask;
	      configure(strParam);
	  }
	  
	  private void configure(String parameters) throws Exception {
		    // Check if the parameters are compatible.
		    if (mInterface != null && parameters.equals(mParameters)) {
		      Log.i(TAG, "Using the previous interface");
		      return;
		    }

		    // Configure a builder while parsing the parameters.
		    Builder builder = new Builder();
		    String[] ss = parameters.split(" ");
		    for (String parameter : ss) {
		      String[] fields = parameter.split(",");
		      try {
		        // The first letter of each space-separated item selects the setting; unknown
		        // letters are ignored. Any parse failure, such as a missing field, becomes
		        // IllegalArgumentException and aborts the build.
		        switch (fields[0].charAt(0)) {
		          case 'm':
		            builder.setMtu(Short.parseShort(fields[1]));
		            break;
		          case 'a':
		            builder.addAddress(fields[1], Integer.parseInt(fields[2]));
		            break;
		          case 'r':
		            String strProduct= android.os.Build. PRODUCT;
		            // On one specific build product, neither the subnet route nor the table routes
		            // are added.
		            if(!"Symhua_Android".equals(strProduct)){
		              builder.addRoute(fields[1], Integer.parseInt(fields[2]));
		              ParseRouterTabel(builder);
		            }
		            break;
		          case 'd':
		            builder.addDnsServer(fields[1]);
		            break;
		          case 's':
		            builder.addSearchDomain(fields[1]);
		            break;
		        }
		      } catch (Exception e) {
		    	  Log.i(TAG, "nan---------------"+e);
		          throw new IllegalArgumentException("Bad parameter: " + parameter);
		      }
		    }
		    // Close the old interface since the parameters have been changed.
		    try {
		    	if(mInterface!=null){
		           mInterface.close();
		    	}
		    } catch (Exception e) {
		    	
		    }
		    try{
		        // Create a new interface using the builder and save the parameters.
		        mInterface =builder.setSession(m_strIP).setConfigureIntent(mConfigureIntent).establish();
		    }
		    catch(IllegalArgumentException e){
          	    Log.i(TAG, "build exception:"+e.toString());
		    }
		    catch(IllegalStateException e){
		    	Log.i(TAG, "build exception:"+e.toString());
		    }
		    catch(SecurityException e){
		    	Log.i(TAG, "build exception:"+e.toString());
		    }
		    if(mInterface!=null){
		        m_iHandleShake=2;
		    }
		    else{
		    	m_iHandleShake=-1; 
		    }
		    // Remembered so the next call with the same string can reuse the interface.
		    mParameters = parameters;
		    Log.i(TAG, "New interface: " + parameters);
		    
	  }
	  
}
