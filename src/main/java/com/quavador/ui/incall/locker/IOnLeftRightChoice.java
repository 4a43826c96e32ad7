package com.quavador.ui.incall.locker;

public interface IOnLeftRightChoice {
	/** 0: unlock, 1: hang up. */
	void onLeftRightChoice(int whichHandle);
}
