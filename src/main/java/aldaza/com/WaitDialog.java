/*
 * Shows a modal wait dialog with an animated loading image over a translucent background; its
 * cancel button asks the owning client activity to stop logging in, then disables itself.
 */
package aldaza.com;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import aldaza.gif.GifView;

public class WaitDialog extends Dialog {

    private ToyVpnClient m_clientActivity = null;
    private Context m_context;
    public Button m_btnCancel;

    public WaitDialog(Context context) {
        super(context,R.style.waitDialog);
        // The context must be a ToyVpnClient, or this cast throws ClassCastException.
        m_clientActivity = (ToyVpnClient) context;
        m_context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wait_dialog);

        View ll = this.findViewById(R.id.wait_layout);
        ll.getBackground().setAlpha(120);
        GifView gifView = (GifView) ll.findViewById(R.id.gifLogin);

        gifView.setGifImage(R.drawable.loading);

        // Neither outside taps nor the back key dismiss it, leaving the cancel button as the only
        // user exit.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        m_btnCancel = (Button) ll.findViewById(R.id.bt_cancel);
        m_btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_clientActivity != null)
                    m_clientActivity.stopLogin();
                m_btnCancel.setText("\u9359\u6828\u79f7\u6d93\ufffd...");
                // Disabling prevents further taps from calling stopLogin again.
                m_btnCancel.setEnabled(false);
            }
        });
    }
}
