/*
 * Inflates the activity_lead layout directly into this LinearLayout and keeps the context as a
 * ToyVpnClient; no listeners are wired.
 */
package aldaza.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class LeadView extends LinearLayout{
	
	//综合部分变量
	private ToyVpnClient m_clientActivity = null;  //这肯定是标志当前activity的
	private Context m_context = null;
	private View m_viewRoot = null;  //根布局
	
	public LeadView(Context context) {
		super(context);
		
		// The cast throws ClassCastException unless the view is built with a ToyVpnClient context.
		m_clientActivity = (ToyVpnClient) context;
		m_context = context;
		
		//加载布局
		m_viewRoot = LayoutInflater.from(m_context).inflate(R.layout.activity_lead, this);
		
		
		
	}

}
