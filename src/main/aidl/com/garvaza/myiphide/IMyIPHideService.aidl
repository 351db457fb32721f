package com.garvaza.myiphide;

import com.garvaza.myiphide.IMyIPHideCallback;

interface IMyIPHideService {
	int getState();
	void start(String proxy, String name, String ip, String auth);
	void stop();
	void registerCallback(IMyIPHideCallback cb);
	void unregisterCallback(IMyIPHideCallback cb);
}
