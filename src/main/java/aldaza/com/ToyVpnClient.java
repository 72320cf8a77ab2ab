/*
 * Hosts the VPN client screens and drives a bound service through IRemoteService. Timer tasks
 * never touch views directly; they post numbered messages to m_uiHandler, so every service poll
 * and view swap runs on the main thread. Login runs from onLogin to VpnService.prepare, then
 * onActivityResult, then onVPNPrepared. onVPNPrepared calls play and starts a handshake timer that
 * posts message 5 until it sees success, failure or a timeout. A one-second timer posts message 1
 * to refresh the state view and react to a remote logout or a lost bind. Credentials and the list
 * of used groups persist in SharedPreferences.
 */
package aldaza.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ToyVpnClient extends Activity implements View.OnClickListener {
    private static final String TAG = "ToyVpnClient";
    public final static String ACTION = "android.net.VpnService";

    private static final String Theme_DeviceDefault_Dialog = null;
    /**
     * Posts message 1 every second for the life of the process; it drives status polling and the
     * run-time counter.
     */
    protected Timer m_timer = null;
    /**
     * Posts message 0 once, then cancels itself.
     */
    protected Timer m_timerLead = null;
    /**
     * Created by onVPNPrepared and set back to null by its own task when it stops, so null means
     * no handshake poll is running.
     */
    protected Timer m_timerHandleShake = null;
    protected Handler m_uiHandler = null;
    /**
     * Set on the main thread by message 5 and read by the handshake task, which cancels itself on
     * its next run once this is true.
     */
    private boolean m_bTimerHandleCancel = false;
    private LoginView m_loginView;
    private StateView m_stateView;
    private LeadView m_leadView;
    private String m_group = "";
    private String m_user = "";
    private String m_password = "";
    private String m_version = "1.0";
    private String m_remoteIp = "";
    /**
     * A semicolon-joined list of groups that logged in successfully. Because writeUserInfo
     * prepends ";", adding "a" to "" gives ";a".
     */
    private String m_strStoreGroup = "";
    /**
     * Failure text returned by play, shown in the message 2 toast.
     */
    private String m_failState = "";
    /**
     * Reset at each play call and incremented once per message 1 while the state is "2", so it
     * counts roughly in seconds.
     */
    private int m_iRunSecond=0;
	private IRemoteService    mService = null;
    /**
     * True only between onServiceConnected and a disconnect or unbind; every service call also
     * checks mService for null.
     */
    private boolean       isBinded = false;
    /**
     * Set by stopLogin to abandon a login in progress; the handlers for messages 2 to 5 reset it.
     */
    private boolean m_bCancel=false;
    /**
     * Becomes 1 in onDestroy; message 1 then resets the service's bind state instead of quitting.
     */
    private int m_bDestroyed=0;
    /**
     * Binds by action, restricted to this package; BIND_AUTO_CREATE creates the service if needed.
     * The connection arrives asynchronously, so mService stays null until onServiceConnected runs.
     */
    public void doBind() {
        if (!isBinded) {
            Log.i(TAG, "doBind");
            Intent intent = new Intent();
			intent.setAction("ToyVpnService");
			intent.setPackage(getPackageName());
			try {
				bindService(intent, conn, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				// A SecurityException is only logged, so the activity stays unbound and every
				// later service call is skipped.
				Log.i("doBind", "exception:" + e.getMessage());
			}
        }
    }
	
	public void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			mService = null;
			isBinded = false;
		}
	}
	
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBinded = false;
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IRemoteService.Stub.asInterface(service);
            isBinded = true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any setContentView call, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // All three views are built once and swapped with setContentView, so their field values
        // survive every swap.
        m_loginView = new LoginView(this);
        m_stateView = new StateView(this);
        m_leadView = new LeadView(this);
        setContentView(m_leadView);
        Log.i(TAG, "client: onCreate");
        // Saved credentials are loaded before the login view is filled with them.
        readUserInfo("userinfo");
        m_loginView.InitInfo(m_strStoreGroup, m_group, m_user, m_password);
        doBind();
        // Created on the main thread, so handleMessage runs there even though the timers post from
        // background threads.
        m_uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Picks the first screen after the lead view. The state view is shown only
                    // when the state is "2" and the handshake is 2. When unbound, state stays ""
                    // and the login view is shown.
                    case 0: {
                        String state = "";
                        int iHanldeShake = 0;
                        try {
                            if (isBinded && mService != null) {
								state = mService.get();
                                iHanldeShake = mService.getHandleShake();
                                m_remoteIp = mService.getIp();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // On a remote failure, break skips the view choice and leaves the lead
                            // view showing.
                            break;
                        }
                        if (state.equals("2") && iHanldeShake == 2) {

                            setContentView(m_stateView);
                        } else {
                            setContentView(m_loginView);
                        }
                        break;
                    }
                    // Runs every second from m_timer and polls state, handshake, bind state and IP
                    // in one pass.
                    case 1: {
						String state = "";
						int iHanldeShake = 0;
						int iBindState = 0;
						try {
							if (isBinded && mService != null) {
								state = mService.get();
                                iHanldeShake = mService.getHandleShake();
                                iBindState = mService.getBindState();
                                m_remoteIp = mService.getIp();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            break;
                        }
                        Log.i("login_state",state+" "+iHanldeShake+" "+iBindState);
                        if (state.equals("3")) {
                            Log.i("login_state",""+state);
                        } else if (state.equals("1")) {
                            Log.i("result","0000");
                        }else if(state.equals("2")){
							// Only connected ticks count, so the shown run time restarts from 0 at
							// each play.
							m_iRunSecond++;
							m_stateView.UpdateInfo(m_group, m_user,m_remoteIp,m_iRunSecond,m_version);
                            Log.i("result","111");
                        } else if (state.equals("-1")){
							Log.i("result","0000");
						} else if (state.equals("6")){
							OnLoginOff();
							OnTableView(1);
							Toast.makeText(getApplicationContext(), "你的账号在其他地方登陆", Toast.LENGTH_SHORT).show();
						} else if(state.length()>1)
						{
							Toast.makeText(getApplicationContext(), state, Toast.LENGTH_SHORT).show();
						}

						// A bind state of -1 quits the session while the activity is alive. After
						// onDestroy it is reset to 0 on the service instead.
						if(iBindState==-1 && m_bDestroyed==0){
							OnQuit();
							break;
						}
						if(iBindState==-1 && m_bDestroyed==1){
							try {
								if (isBinded && mService != null) {
									mService.setBindState(0);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						break;
                    }
                    // Login failed or was cancelled; the failure toast is suppressed when the user
                    // cancelled.
                    case 2:{
                        if(!m_bCancel) {
                            Toast.makeText(getApplicationContext(), "登录失败: " + m_failState, Toast.LENGTH_SHORT).show();
                        }
                        OnTableView(1);
                        m_bCancel=false;
                        break;
                    }
					case 3:{
						writeUserInfo("userinfo");
                        m_bCancel=false;
                        OnTableView(2);
						break;
					}
                    // Also posted by the handshake timer when it times out.
                    case 4:{//init service error
                        Log.i(TAG, "service is failed!");
                        OnLoginOff();
                        OnTableView(1);
                        m_bCancel=false;
                        break;
                    }
                    // Checks handshake progress. Failure wins over cancel, and cancel wins over
                    // success. Every outcome except still pending sets m_bTimerHandleCancel, which
                    // stops the timer on its next run.
                    case 5:{
                        Log.i(TAG, "check");
                        String state = "";
                        int iHanldeShake = 0;
                        try {
                            if (isBinded && mService != null) {
                                state = mService.get();
                                iHanldeShake = mService.getHandleShake();
                            }
                        } catch (RemoteException e) {
	                        e.printStackTrace();
                            break;
                        }
                        // A handshake of -1 means the network interface could not be created.
                        if (iHanldeShake == -1) {
                            Log.i(TAG, "check-1");
                            m_bTimerHandleCancel=true;
                            m_bCancel=false;
                            Toast.makeText(getApplicationContext(), "创建网络接口失败：请确定系统在4.0以上并重新登录", Toast.LENGTH_SHORT).show();
                            OnTableView(1);
                        }else  if(m_bCancel){
                            Log.i(TAG, "check-2");
                            m_bTimerHandleCancel=true;
                            m_bCancel=false;
                            OnTableView(1);
                        }else if (iHanldeShake == 2 && state.equals("2")) {//ok
                            m_bTimerHandleCancel=true;
                            m_bCancel=false;
                            OnTableView(2);
                        } else if(state.equals("-1")){
                            m_bTimerHandleCancel=true;
                            m_bCancel=false;
                            OnTableView(1);
                        }
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }
        };


        // iLead goes 0, 1, 2 on runs at 1 s, 2 s and 3 s. On the third run 2 > 1, so message 0 is
        // posted about three seconds after creation.
        if(m_timerLead==null){
            m_timerLead=new Timer(true);
            m_timerLead.schedule(new TimerTask() {
                int iLead=0;
                @Override
                public void run() {

                    if(iLead>1)
                    {
                        iLead=0;
                        m_timerLead.cancel();
                        Message message = new Message();
                        message.what = 0;
                        m_uiHandler.sendMessage(message);
                    }
                    iLead++;
                }},1000,1000);
        }

        // A daemon timer, so it does not keep the process alive on its own.
        if (m_timer == null) {
            m_timer = new Timer( true);
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    m_uiHandler.sendMessage(message);
                }
            }, 1000, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        m_bDestroyed=1;
        super.onDestroy();
        Log.i("sdk", "MainActivity-->onDestroy");
    }

    public void writeUserInfo(String s) {
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously.
        SharedPreferences settings = getSharedPreferences(s, 0);
        SharedPreferences.Editor editor = settings.edit();
        // The group is added only if missing: splitting ";a" gives ["", "a"], so adding "a" again
        // changes nothing.
        if(!java.util.Arrays.asList(m_strStoreGroup.split(";")).contains(m_group)){
            m_strStoreGroup+=";";
            m_strStoreGroup+=m_group;
        }
        editor.putString("groupstore", m_strStoreGroup);
        editor.putString("groupname", m_group);
        editor.putString("username", m_user);
        editor.putString("password", m_password);
        String m=m_user+";"+m_password;
        // Stores "user;password" under the group name as the key; readUserGroupMatchInfo reads it
        // back.
        editor.putString(m_group,m);
        editor.commit();
    }

    public void readUserInfo(String s) {
        SharedPreferences settings = getSharedPreferences(s, 0);
        m_strStoreGroup = settings.getString("groupstore", "");
        m_group = settings.getString("groupname", "");
        m_user = settings.getString("username", "");
        m_password = settings.getString("password", "");
    }

    public String readUserGroupMatchInfo(String s,String group){
        SharedPreferences settings = getSharedPreferences(s, 0);
        // Returns "" when nothing was saved for that group.
        return settings.getString(group, "");
    }


    /**
     * Stores one string per group key in the named preferences file.
     */
    public void writeAppStartSelf(String filename,String group,String noSelf){
        SharedPreferences settings = getSharedPreferences(filename, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(group,noSelf);
        editor.commit();
    }

    public String ReadAppStartSelf(String filename,String group){
        SharedPreferences settings = getSharedPreferences(filename, 0);
       // Returns "" when the key is absent.
       return settings.getString(group,"");
    }

    @Override
	public void onBackPressed() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

    public void stopLogin(){
        // The flag is set before the remote call, so onVPNPrepared and message 5 see the
        // cancellation even if the call fails.
        m_bCancel=true;
        try {
            if (isBinded && mService != null) {
                mService.stopLogin();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops the service session; does nothing when unbound, and remote errors are only logged.
     */
    public void OnLoginOff(){
        try {
            if (isBinded && mService != null) {
                mService.stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The fields are overwritten before the empty check, so empty input still replaces the stored
     * values. prepare returns null when VPN consent was already given, and that case is passed
     * straight on as RESULT_OK.
     */
    public void onLogin(String strGroup, String strUser, String strPassword) {
        m_group = strGroup;
        m_user = strUser;
        m_password = strPassword;
		if (m_group.isEmpty() || m_user.isEmpty() ||m_password.isEmpty()) {
            return;
        }
		Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }
	
    /**
     * Runs on the calling thread, which is the main thread when called from onActivityResult, and
     * play blocks until the service replies. The message starts as 4 and is posted at the end only
     * if nothing changed it. When bound and the state is already "2", or the login was cancelled,
     * that posting stops the session and shows the login view. When unbound, nothing is posted.
     */
    public void onVPNPrepared() {
		Message message = new Message();
		message.what = 4;//异常
        try {
            if (isBinded && mService != null) {
				if (!mService.get().equals("2") && isBinded && mService != null && !m_bCancel) {
                    Log.i(TAG, "play start 4");
                    m_iRunSecond=0;
                    String tmpState=mService.play(m_group, m_user, m_password);
                    if(!tmpState.equals("2")){
                        m_failState=tmpState;
                        message.what = 2;
                        OnLoginOff();
                        m_uiHandler.sendMessage(message);
                    }else{
                        message.what = 3;        //登录成功

                        if(m_bCancel){
                            OnLoginOff();
                            message.what=2;
                            m_uiHandler.sendMessage(message);
                        }else{
                            message.what=5;//开始监控启动结果
                            writeUserInfo("userinfo");
                            // If a handshake timer is already running, only one message 5 is
                            // posted instead of starting a second timer.
                            if (m_timerHandleShake == null) {
                                m_bTimerHandleCancel=false;
                                m_timerHandleShake = new Timer(true);
                                // First run after 1000 ms, then every 100 ms.
                                m_timerHandleShake.schedule(new TimerTask() {
                                    int iCount = 0;
                                    @Override
                                    public void run() {
                                        Message message = new Message();
                                        // Runs with iCount 0 to 10 post message 5. The run that
                                        // sees 11, about 2100 ms after scheduling, posts message 4
                                        // instead.
                                        if (iCount > 10)
                                        {
                                            m_timerHandleShake.cancel();
                                            m_timerHandleShake = null;
                                            message.what = 4;
                                            m_uiHandler.sendMessage(message);
                                            return;
                                        }
                                        if (m_bTimerHandleCancel) {
                                            m_timerHandleShake.cancel();
                                            // Setting the field to null lets the next login start
                                            // a fresh timer.
                                            m_timerHandleShake = null;
                                        } else {
                                            message.what = 5;
                                            m_uiHandler.sendMessage(message);
                                        }
                                        iCount++;
                                    }
                                }, 1000, 100);
                            } else {
                                m_uiHandler.sendMessage(message);
                            }
                        }
                    }
                }

				if(message.what==4) {//失败结束监控
                    m_uiHandler.sendMessage(message);
                }
			}
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the state view's turn button and by message 1 when the bind state is -1. It stops
     * the session and returns to the login view.
     */
    public void OnQuit() {
    	try {
        	if (isBinded && mService != null) {
				mService.get();
			}
    	} catch (RemoteException e) {
			e.printStackTrace();
		}
        OnLoginOff();
        OnTableView(1);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
		// RESULT_OK comes from VPN consent or directly from onLogin. The service is started
		// explicitly before the login attempt so that it keeps running beyond the binding.
		if (result == RESULT_OK) {
			Intent intent = new Intent(this, ToyVpnService.class);
			intent.setAction("ToyVpnService");
			intent.setPackage(getPackageName());
			startService(intent);
			onVPNPrepared();
		}else if(result==2){
            Bundle bundle = data.getExtras();
            if(m_loginView != null) {
                m_loginView.InitInfo("",bundle.getString("groupname"),bundle.getString("username"),bundle.getString("password"));
                m_loginView.callLogin();
            }
        }else if(result==1){//二维码值
            Bundle bundle = data.getExtras();
            //校验二维码有效期
            long nowTme=System.currentTimeMillis()/1000;
            // "time" holds epoch seconds; a missing or non-numeric value makes parseLong throw
            // NumberFormatException.
            long timeQr=Long.parseLong(bundle.getString("time"));
            // Codes older than 3600 seconds are rejected: with now 10000 and time 6000, 4000 >
            // 3600 shows the expired dialog.
            if(nowTme-timeQr>60*60){//1小时制
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setMessage("二维码已过期,请重新获取");
                builder.setNegativeButton("确定",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    android.content.DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog needDialog = builder.show();
                needDialog.setCanceledOnTouchOutside(false);
            }else {
                if (m_loginView != null) {
                    m_loginView.InitInfoFromQr("", bundle.getString("group"), bundle.getString("user"), bundle.getString("password"));
                    m_loginView.callLogin();
                }
            }
        }
    }
	
	/**
	 * Tab 1 shows the login view and tab 2 the state view; any other value keeps the current view.
	 * The wait dialog is hidden in every case.
	 */
	public void OnTableView(int iTab) {
        switch (iTab) {
            case 1:
                setContentView(m_loginView);
                break;
            case 2:
                setContentView(m_stateView);
                break;
            default:
                break;
        }
        m_loginView.HideWaitDialog();
    }

    @Override
    public void onClick(View v) {
    }
}
