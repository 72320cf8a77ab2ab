/*
 * Inflates the status layout into this LinearLayout and shows session details for the hosting
 * ToyVpnClient. UpdateInfo fills in the group, user, address and formatted run time. The turn
 * button asks the client to quit. Tapping the about row opens AboutActivity through the client.
 * The constructor casts its context to ToyVpnClient, so this view may only be built from that
 * activity.
 */
package aldaza.com;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StateView extends LinearLayout{
	private LinearLayout m_linearAbout;
	private View m_viewRoot;
	private View m_turnRoot;
	private ToyVpnClient m_clientActivity;
	private Context m_context;
	private TextView m_viewVersion = null;
	private TextView m_viewUser = null;
	private TextView m_viewGroup = null;
	private TextView m_viewAddress = null;
	private TextView m_viewRunTime = null;
	private Button m_btnTurn = null;
	private Button m_btnAbout = null;
	private MainActivity m_mainActivity;
	
	public StateView(Context context)
	{
		super(context);
		// The cast throws ClassCastException for any other context, and both click handlers depend
		// on this reference.
		m_clientActivity = (ToyVpnClient)context;
		m_context = context;
		// Because this view is passed as the root, the layout is attached to it and this view is
		// returned, so the lookups below search its own children.
		m_viewRoot = LayoutInflater.from(m_context).inflate(R.layout.activity_state, this);
		m_viewGroup = (TextView)m_viewRoot.findViewById(R.id.viewGroup);
		m_viewUser = (TextView)m_viewRoot.findViewById(R.id.viewUser);
		m_viewAddress = (TextView)m_viewRoot.findViewById(R.id.viewAddress);
		m_viewRunTime = (TextView)m_viewRoot.findViewById(R.id.viewRunTime);
		m_viewVersion = (TextView)m_viewRoot.findViewById(R.id.viewVersion);
		initView();
	}

	/**
	 * iRunTime is a count of seconds. For example, 3725 gives 1 hour, (3725 % 3600) / 60 = 2
	 * minutes and 5 seconds, shown as 01:02:05. Hours are not wrapped, so 360000 seconds prints as
	 * 100:00:00.
	 */
	public void UpdateInfo(String strGroup,String strUser,String strAddress,int iRunTime,String strVersion){
		int hour = iRunTime / 3600;
		int minute = (iRunTime % 3600) / 60;
		int second = (iRunTime % 3600) % 60;
		String strRunTime = String.format("%02d:%02d:%02d", hour,minute,second);

		m_viewGroup.setText(strGroup);
		m_viewUser.setText(strUser);
		m_viewAddress.setText(strAddress);
		m_viewRunTime.setText(strRunTime);
		m_viewVersion.setText("      ");
	}

	private void initView(){

		m_turnRoot = m_viewRoot;
		m_btnTurn = (Button) m_turnRoot.findViewById(R.id.bt_turn);
		m_btnTurn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Quitting stops the service session and swaps the client back to its login view.
				m_clientActivity.OnQuit();
			}});
		m_linearAbout=(LinearLayout) m_viewRoot.findViewById(R.id.aboutLinear);
		m_linearAbout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(m_clientActivity,AboutActivity.class);
				// The client's onActivityResult branches on the returned result code, not on this
				// request code.
				m_clientActivity.startActivityForResult(intent,2);
			}});

	}
};
