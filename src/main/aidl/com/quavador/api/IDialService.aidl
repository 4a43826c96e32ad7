package com.quavador.api;

import com.quavador.api.InitFun;
import com.quavador.api.UserInfoStatus;

interface IDialService {
	void AsyncExecServiceSocket();
	boolean SocketServiceIsRunning();
	void setComponentParam(in List<InitFun> param);
	void SetUsetStatus(in UserInfoStatus status);
	UserInfoStatus GetUsetStatus();
	void setCurAccessCode(String AccessCode, String Perfix);
	void setVoipStatus(boolean HasBeenQuit);
	int GetSessionType();
	void SetSessionType(int sessionType);
	boolean isServicePhone(String AccessCode, String Perfix);
}
