/* Stand-in for the com.jialin.chat library (see ChatMessage). */
package com.jialin.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** One row a message: the sender and the content, on the right for the user's own, marked when failed. */
public class MessageAdapter extends BaseAdapter {
	private final Context context;
	private final List<ChatMessage> data;

	public MessageAdapter(Context context, List<ChatMessage> data) {
		this.context = context;
		this.data = data;
	}

	public List<ChatMessage> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		ChatMessage message = data.get(position);
		row.setText(message.getFromUserName() + ": " + message.getContent() + (message.getState() == 2 ? " (!)" : ""));
		row.setGravity(message.getIsSend() ? Gravity.END : Gravity.START);
		row.setTextColor(message.getState() == 2 ? Color.RED : Color.BLACK);
		return row;
	}
}
