/*
 * Shows the registration web page and brings the new group name back to the caller. When a page
 * finishes loading, injected JavaScript hands its HTML to showSource, which finds the group-name
 * line and builds a trigger URL from it. When the page then navigates to that URL,
 * shouldOverrideUrlLoading returns result code 2 with a bundle and closes the screen. Pressing
 * back returns result code 13.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/*
 * @brief 注册界面
 * 
 * 注册完成后，获取到注册好的组名，用户名，密码传递回主界面
 * 
 * */
public class RegisterActivity extends Activity
{
	private Button m_btnRegBack = null;  //按钮  返回
	private WebView webView = null;       //webview
	private String m_sGroupName = "";
	private String m_sUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
		setContentView(R.layout.activity_register);
		m_btnRegBack = (Button) findViewById(R.id.bt_back);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript and the bridge named local_obj must both be in place, because onPageFinished
		// calls window.local_obj.showSource.
		webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		webView.setWebViewClient(new MyWebViewClient());
		webView.loadUrl(AboutActivity.URL_REGISTER);
		
		//返回
		m_btnRegBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
    }
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(13, intent);// 返回登录界面
		super.onBackPressed();
	}
	
	final class InJavaScriptLocalObj 
	{
		@JavascriptInterface
		public void showSource(String html) {
			String sNewstr = "";
			String[] rowContent = html.split("\n");
			for (int i = 0; i < rowContent.length; i++)
			{
				Log.v("WebView", rowContent[i]);
				if(rowContent[i].contains("组名："))
				{
					Log.v("WebView", rowContent[i]);
					sNewstr = rowContent[i].substring(rowContent[i].indexOf("<b>"),rowContent[i].indexOf("</b>"));
					Log.v("WebViewsNewstr",sNewstr);
					sNewstr = sNewstr.substring(3,sNewstr.length());
					Log.v("WebViewsNewstr",sNewstr);
					m_sGroupName = sNewstr;
					Log.v("WebViewsNewstr",m_sGroupName);
					m_sUrl = "objc://fast_login:" + sNewstr;
					Log.v("WebViewsNewstr",m_sUrl);
					// Only the first matching line is used.
					return;
				}
				
			}
			// 没有找到组名时输出整个页面
			Log.v("WebView", html);
		}

	}
	// 监听页面加载
	final class MyWebViewClient extends WebViewClient 
	{
		@Override
		/**
		 * 如果返回值为false，则继续加载url
		 * 如果返回值为true，则使用自己的WebView组件来响应
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Until showSource has found a group name, m_sUrl is empty, so ordinary links fall
			// through to the else branch.
			if(url.trim().equals(m_sUrl))  //表示登录操作，带回组名 用户密码
			{
				Bundle bundle = new Bundle();
	   	        bundle.putString("groupname", m_sGroupName);
	        	bundle.putString("username", "test1");
	        	bundle.putString("password", "PASSWORD_PLACEHOLDER");
	        	Intent intent = new Intent();
	        	intent.putExtras(bundle);
	        	setResult(2, intent);  // 自动跳转
	        	RegisterActivity.this.finish();   //关闭注册界面
			}
			else
			{
				// Returning true after an explicit loadUrl keeps every other link inside this
				// WebView.
				view.loadUrl(url);   //在当前WebView中加载
			}
			return true;
		}

		//开始加载
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v("WebView", "onPageStarted");
			super.onPageStarted(view, url, favicon);
		}

		//完成加载工作
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v("WebView","onPageFinished ");  
			//把显示的网页源码放入html中
			view.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			super.onPageFinished(view, url);
		}
	}
	
}
