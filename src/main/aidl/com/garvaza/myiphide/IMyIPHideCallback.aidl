package com.garvaza.myiphide;

interface IMyIPHideCallback {
	void stateChanged(int state, String message);
}
