/*
 * Provides the login form hosted by ToyVpnClient: group, user and password fields plus login,
 * QR-scan and register buttons. The host fills the fields through InitInfo or InitInfoFromQr. A
 * login click trims the fields, Base64-decodes the password when the QR mark is set, hides the
 * action buttons, starts a background thread whose run() passes the stored strings to the host's
 * onLogin, and shows the wait dialog. HideWaitDialog reverses that state. The QR and register
 * buttons start activities for results on the host with request codes 1 and 3.
 */
package aldaza.com;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zbar.lib.CaptureActivity;

import aldaza.gif.GifView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class LoginView extends LinearLayout implements Runnable{
	
	//综合部分变量
	private ToyVpnClient m_clientActivity = null;  //其实就是主程序
	private Context m_context = null;  //context
	private View m_loginRoot = null;  //根布局
	
	//界面变量
	private EditText m_etGroup = null;   //group输入框
	private EditText m_etUser = null;   //user输入框
	private EditText m_etPassword = null;   //password输入框
	private Button m_btnLogin = null;    //登录按钮
	private Button m_btnQr = null;    //qr按钮
	private GifView m_gif = null;
	private ImageButton m_ibtnListGroup = null;
	private Button m_ibtnListGroup_below = null;
	private ListView m_listGroup = null;
	private boolean m_isIndicatorUp = false;
	private int m_currentSelectedPosition = 0;
	private Button m_btnCancel = null;
	
	//这是等待界面的一些参数
	private static Dialog m_dlgWait = null;
	/**
	 * Static, so the list-visible mark is shared by every LoginView instance; onTouchEvent reads
	 * it and the group field's touch listener clears it.
	 */
	private static boolean isVisible = false;
	private WaitDialog waitDlg = null;
	
	//参数部分的一些需要存储的变量
	private String m_strGroup = "";
	private String m_strUser = "";
	private String m_strPassword = "";
	private boolean m_isQr = false;
	/**
	 * Holds the ';'-separated group history passed to InitInfo, whose pieces are copied into
	 * m_listInfo.
	 */
	private String m_strStoreGroup = "";
	
	protected Handler m_uiHandler = null;
	private Thread mThread = null;
	private LoginView m_loginHandle = null;
	
	//传回来的
	private ArrayList m_listInfo;
	private Button m_btnRegister;
	
	
	public LoginView(Context context) {
		super(context);
		
		m_clientActivity = (ToyVpnClient) context;
		m_context = context;
		m_loginHandle = this;
		
		//加载布局
		m_loginRoot = LayoutInflater.from(m_context).inflate(R.layout.activity_main, this);
		//获取布局上面的一些按钮  m_loginRootView
		m_btnLogin = (Button) m_loginRoot.findViewById(R.id.bt_loign);
		m_btnQr = (Button) m_loginRoot.findViewById(R.id.bt_qr);
		m_etGroup = (EditText) m_loginRoot.findViewById(R.id.et_group);
		m_etUser = (EditText) m_loginRoot.findViewById(R.id.et_user);
		m_etPassword = (EditText) m_loginRoot.findViewById(R.id.et_password);
		m_btnRegister = (Button) m_loginRoot.findViewById(R.id.bt_register);
		
		m_uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Messages 0, 1 and 2 are accepted but do no work, so sending to this handler has
				// no visible effect.
				switch (msg.what)
				{
					case 0:
						break;
								
					case 1:
						break;
					case 2:
						break;
				}
			}
		};
		
		//传回来的
		m_listInfo = new ArrayList<String>();
		
		//新的dlg
		waitDlg = new WaitDialog(m_clientActivity);
		
		InitView();
	}

	//从控件获得信息
	boolean GetInfoFromWindow()
	{
		// Copies the trimmed text of all three fields into the stored strings and returns false
		// with a toast if any is empty; a field holding only spaces counts as empty.
		boolean isOK = false;
		m_strGroup = m_etGroup.getText().toString().trim();
		m_strUser = m_etUser.getText().toString().trim();
		m_strPassword = m_etPassword.getText().toString().trim();
		if (m_strGroup.isEmpty() || m_strUser.isEmpty() || m_strPassword.isEmpty())
		{
			Toast.makeText(m_context, "参数不能空", Toast.LENGTH_SHORT).show();
		}
		else
		{
			isOK = true;
		}
		return isOK;
	}
	
	public void onDestroy()
	{
		if(mThread != null)
		{
			mThread.interrupt();
			mThread = null;
		}
	}
	
	@Override
	public synchronized void run() {
		try {
			if(m_clientActivity != null)
			{
				m_clientActivity.onLogin(m_strGroup, m_strUser, m_strPassword);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//隐藏等待界面
	public void HideWaitDialog()
	{
		// Interrupting only sets the thread's interrupt flag; dropping the reference lets the next
		// login start a new thread.
		if(mThread != null)
		{
			mThread.interrupt();
			mThread  = null;
		}
		m_btnLogin.setVisibility(View.VISIBLE);
		m_btnQr.setVisibility(View.VISIBLE);
		if (waitDlg != null)
		{
			waitDlg.hide();
			// Restores the cancel button's label and enables it, leaving the dialog ready for the
			// next attempt.
			if(waitDlg.m_btnCancel != null)
			{
				waitDlg.m_btnCancel.setText("取消登录");
				waitDlg.m_btnCancel.setEnabled(true);
			}
		}
	}
	
	//初始化界面
	public void InitInfo(String strStore, String strGroup, String strUser, String strPassword)
	{
		
		//设置界面内容
		m_strGroup = strGroup;
		m_strUser = strUser;
		m_strPassword = strPassword;
		m_etGroup.setText(strGroup);
		m_etUser.setText(strUser);
		m_etPassword.setText(strPassword);
		m_strStoreGroup = strStore;
		
		int i;
		// Splits the history on ';' and skips empty pieces: "a;;b;" yields a and b. The list is
		// not cleared first, so each call appends, duplicates included.
		if(m_strStoreGroup.length() != 0)
		{   
			String strElement;                           // 分割字符串   并加到list里面
			String[] array = m_strStoreGroup.split(";");	// 将收到的字符串按照';'分割
			for(i=0; i<array.length; i++)
			{
				strElement = array[i];
				if(!strElement.isEmpty())
				{
					m_listInfo.add(strElement);
				}
			}
		}
	}
	
	//初始化界面
	public void InitInfoFromQr(String strStore, String strGroup, String strUser, String strPassword)
	{
		
		//设置界面内容
		m_etGroup.setText(strGroup);
		// The stored strings are not set here; the login click reads them back from the fields, so
		// only the fields matter.
		m_etUser.setText(strUser);
		m_etPassword.setText(strPassword);
		//用于判定如果为二维码登录   secret用base64传输   所以这里需要解码
		m_isQr = true;
	}
	
	public void callLogin()
	{
		// performClick runs the handler synchronously, so m_strPassword is copied before the field
		// is cleared. Clearing does not affect the login already started. The QR mark holds for
		// this click alone, so a password typed afterwards is not decoded.
		m_btnLogin.performClick();
		m_etPassword.setText("");
		m_isQr = false;
	}
	
	private void InitView() 
	{
		
		//登录按钮点击事件
		m_btnLogin.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				//判断数据是不是为空
				if (m_clientActivity != null)
				{
					if(GetInfoFromWindow())
					{
						if(m_isQr)
						{
							//把base64解码   获取到密钥
							m_isQr = !m_isQr;
							try {
								// ISO-8859-1 maps each decoded byte to the char of the same value
								// (0 to 255), so arbitrary key bytes survive as a String. The mark
								// was cleared just above, so only this click decodes.
								m_strPassword = new String(Base64.decode(m_strPassword, Base64.DEFAULT), "ISO-8859-1");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					else {
						return;
					}
					// 登录按钮隐藏掉
					m_btnLogin.setVisibility(View.GONE);
					m_btnQr.setVisibility(View.GONE);
					// Any earlier login thread is interrupted and forgotten before a new one
					// starts with this view as its Runnable.
					if (mThread != null)
					{
						mThread.interrupt();
						mThread = null;
					}
					mThread = new Thread(m_loginHandle,"loginThread");
					mThread.start();
					
					/*************waiting******************/
					waitDlg.show();
					/*************waiting******************/
				}
				else {
					return;
				}
			}
		});
		
		
		// Touching the group field clears the list marks and resets the field background;
		// returning false lets the field still handle the touch.
		m_etGroup.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				m_isIndicatorUp = false;
				isVisible = false;
				m_etGroup.setBackgroundResource(R.drawable.input_bg);
				return false;
			}
		});
		
		//二维码事件
		m_btnQr.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				// The scan result returns to the host's onActivityResult under request code 1.
				intent.setClass(m_clientActivity,CaptureActivity.class);
				m_clientActivity.startActivityForResult(intent, 1);
			}
		});
		
		//注册事件
		m_btnRegister.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				// The result comes back under request code 3; RegisterActivity answers with result
				// code 2 after registration or 13 on back.
				intent.setClass(m_clientActivity,RegisterActivity.class);
				m_clientActivity.startActivityForResult(intent, 3);
			}
		});
	
	}

	public void RemoveEditgroupFocus() {
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		int ex;
		int ey;
		// Only a press while the list is marked visible is checked. location is a fresh zeroed
		// array, so the box runs from this view's top-left (0,0) to the list's width and height; a
		// press outside it clears the list marks.
		if (event.getAction() == MotionEvent.ACTION_DOWN && this.isVisible) {
			int[] location = new int[2];
			ex = (int) event.getX();
			ey = (int) event.getY();
			if (!(ex >= location[0]
					&& ex <= location[0] + m_listGroup.getWidth()
					&& ey >= location[1] && ey <= location[1]
					+ m_listGroup.getHeight())) {
				m_isIndicatorUp = false;
				isVisible = false;
				m_etGroup.setBackgroundResource(R.drawable.input_bg);
			}
		}
		return super.onTouchEvent(event);
	}

}
