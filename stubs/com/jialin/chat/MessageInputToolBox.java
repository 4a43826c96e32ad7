/* Stand-in for the com.jialin.chat library (see ChatMessage). */
package com.jialin.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text box with a send button and a "+" that shows or hides, below them, a row of face
 * categories (each shows its faces) and a row of functions.
 */
public class MessageInputToolBox extends LinearLayout {
	private OnOperationListener listener;
	private final EditText input;
	private final LinearLayout faceRow;
	private final LinearLayout faces;
	private final LinearLayout functionRow;

	public MessageInputToolBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout inputRow = new LinearLayout(context);
		input = new EditText(context);
		Button more = new Button(context);
		more.setText("+");
		more.setOnClickListener(v -> showTools(!toolsShown()));
		Button send = new Button(context);
		send.setText("Send");
		send.setOnClickListener(v -> {
			String text = input.getText().toString().trim();
			if (!text.isEmpty() && listener != null) {
				listener.send(text);
				input.setText("");
			}
		});
		inputRow.addView(more);
		inputRow.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		inputRow.addView(send);
		faceRow = new LinearLayout(context);
		faces = new LinearLayout(context);
		functionRow = new LinearLayout(context);
		addView(inputRow);
		addView(faceRow);
		addView(faces);
		addView(functionRow);
		showTools(false);
	}

	public void setOnOperationListener(OnOperationListener listener) {
		this.listener = listener;
	}

	/** Face categories: the icon of each, and the names of its faces. */
	public void setFaceData(Map<Integer, ArrayList<String>> faceData) {
		faceRow.removeAllViews();
		for (Map.Entry<Integer, ArrayList<String>> category : faceData.entrySet()) {
			ImageButton button = new ImageButton(getContext());
			button.setImageResource(category.getKey());
			button.setOnClickListener(v -> showFaces(category.getValue()));
			faceRow.addView(button);
		}
	}

	private void showFaces(List<String> names) {
		faces.removeAllViews();
		for (final String name : names) {
			Button face = new Button(getContext());
			face.setText(name);
			face.setOnClickListener(v -> {
				if (listener != null) {
					listener.selectedFace(name);
				}
			});
			faces.addView(face);
		}
	}

	public void setFunctionData(List<Option> functionData) {
		functionRow.removeAllViews();
		for (int i = 0; i < functionData.size(); i++) {
			final int index = i;
			Button button = new Button(getContext());
			button.setText(functionData.get(i).name);
			button.setCompoundDrawablesWithIntrinsicBounds(0, functionData.get(i).iconId, 0, 0);
			button.setOnClickListener(v -> {
				if (listener != null) {
					listener.selectedFuncation(index);
				}
			});
			functionRow.addView(button);
		}
	}

	private boolean toolsShown() {
		return functionRow.getVisibility() == View.VISIBLE;
	}

	private void showTools(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		faceRow.setVisibility(visibility);
		faces.setVisibility(visibility);
		functionRow.setVisibility(visibility);
	}

	public void hide() {
		showTools(false);
	}
}
