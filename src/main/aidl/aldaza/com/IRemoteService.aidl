package aldaza.com;

// The client's view of ToyVpnService, bound by ToyVpnClient.doBind.
interface IRemoteService {
    String play(String strGroup, String strAccount, String strPwd);
    void stop();
    void stopLogin();
    String get();
    String getIp();
    int getHandleShake();
    int getBindState();
    void setBindState(int iState);
}
