/*
 * Holds one lazily created instance as the Java side of the gnstun native library, which is loaded
 * when the class is first initialized. Native methods start and stop the login, query its state
 * and send data; received data comes back through the static OnRecvData, which writes it to the
 * stream given to setOutput. runFlag is a static flag read and written through GetStopFlag and
 * SetStopFlag.
 */
package aldaza.com;

import android.util.Log;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class MainActivity {

	//单例类
	private static MainActivity m_socketInterface = null;
	
	static
	{
		System.loadLibrary("gnstun");
	}
	
	private static ByteBuffer recvBuffer;
	private static FileOutputStream mOut = null;
	
	private static boolean runFlag = true;
	
	
	public static MainActivity GetInstance()
	{
		// Every call, not only the first, sets runFlag back to true.
		if (m_socketInterface == null)
		{
			m_socketInterface = new MainActivity();
		}
		
		//设置停止标志
		runFlag = true;
		
		//返回对象
		return m_socketInterface;
	}
	
	public byte[] recvData;
	
	
	public void setOutput(FileOutputStream out)
	{
		mOut = out;
	}
	
	//bytetohex
	public static String bytesToHexString(byte[] src)
	{  
        StringBuilder stringBuilder = new StringBuilder("");  
        // Returns null for null or empty input. Each byte is masked to 0 to 255 and padded to two
        // digits, so {0x0A, (byte)0xFF} gives "0aff".
        if (src == null || src.length <= 0) 
        {  
            return null;  
        }  
        for (int i = 0; i < src.length; i++)
        {  
            int v = src[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2) 
            {  
                stringBuilder.append(0);  
            }  
            stringBuilder.append(hv);  
        }  
        return stringBuilder.toString();  
    }
	
	// 底层回调：把收到的数据写入输出流
	static void OnRecvData(byte[] data)
	{
		//日志输出
		Log.i("on recv1 length:", data.length + "");
		

		// Without an output stream the data is only logged and then dropped; write failures are
		// logged, not rethrown.
		if(mOut != null)
		{
			try {
				mOut.write(data, 0, data.length);
			} catch (Exception e) {
				Log.i("excec", "Got " + e.toString());
            }
		}
	}
	
	//开启登录操作
	public native void InitSocket(String sGroup, String sUser, String sPassword, String sLocalIpList, String sDeviceId);
	
	//停止登录操作
	public native void UnInitSocket();
	
	//判断是否登录成功
	public native int IsSocketLogin();
	
	//发送数据
	public native void WriteByStun(String sHost, int nHostLength,byte[] sBuffer,int nSize);
	
	//获取结果信息
	public native String GetResultInfo(int nResultInfo);
	
	//测试JNI功能
	public native int GetTestJava(int nFirst, int nSecond);

	public boolean GetStopFlag()
	{
		return runFlag;
	}
	
	public void SetStopFlag(boolean bFlag)
	{
		runFlag = bFlag;
	}
}
