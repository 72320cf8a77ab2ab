/*
 * Shows the about screen: a back button, a fixed version label and three tappable rows that each
 * open a web address in whatever app handles ACTION_VIEW. Leaving by the on-screen back button or
 * the system back key goes through onBackPressed, which reports result code 12 to the caller.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// about界面  
public class AboutActivity extends Activity{
	
	private Button m_btnQrBack = null;   // 按钮  返回
	private LinearLayout m_linearHome = null;  //　官网
	private LinearLayout m_linearFeedback = null;  // 意见反馈
	private LinearLayout m_linearApp = null;   // 应用推荐
	private TextView  m_viewVersion = null;   // 版本
	/**
	 * Shared with RegisterActivity, which loads this address into its WebView when it is created.
	 */
	static final String URL_REGISTER = "http://www.vendor.example/register.php";   // 注册页面
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must be called before setContentView, because Android throws if the
		// feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
		setContentView(R.layout.activity_about);
		
		m_btnQrBack = (Button)findViewById(R.id.bt_back);
		m_linearHome = (LinearLayout)findViewById(R.id.homeLinear);
		m_linearFeedback = (LinearLayout)findViewById(R.id.feedbackLinear);
		m_linearApp = (LinearLayout)findViewById(R.id.companyappLinear);
		m_viewVersion = (TextView)findViewById(R.id.appVersion);
		
		// 设置版本
		m_viewVersion.setText("V1.1");
		
		//　返回
		m_btnQrBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {   /// 按下按钮
				// Routes the on-screen button through the same path as the system back key, so
				// both set the result code.
				onBackPressed();
			}
		});
		
		//　官网跳转
		m_linearHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse("http://www.vendor.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		
		//意见反馈跳转
		m_linearFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse("http://www.vendor.example/prod/bbs.php?prod=teamlink");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		
		//app应用跳转
		m_linearApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse("http://m.apps.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		
	}

	// 返回键
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// setResult is ignored once the activity has finished, so it has to run before
		// super.onBackPressed for the caller to see code 12 with an empty intent.
		setResult(12, intent);
		super.onBackPressed();
	}

}
