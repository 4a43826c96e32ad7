/* Stand-in for the com.jialin.chat library (see ChatMessage). */
package com.jialin.chat;

public interface OnOperationListener {
	void send(String content);

	void selectedFace(String content);

	void selectedFuncation(int index);
}
