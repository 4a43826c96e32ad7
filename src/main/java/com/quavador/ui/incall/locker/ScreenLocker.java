package com.quavador.ui.incall.locker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quavador.evcs.R;

/**
 * An overlay that covers the in-call screen where no proximity sensor is, so that the cheek
 * presses nothing; its two buttons unlock (0) or hang up (1).
 */
public class ScreenLocker extends LinearLayout {
	private Activity activity;
	private IOnLeftRightChoice onLeftRightListener;
	private final Runnable lockRunnable = new Runnable() {
		@Override
		public void run() {
			show();
		}
	};

	public ScreenLocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.argb(220, 0, 0, 0));
		addChoice(R.string.unlock, 0);
		addChoice(R.string.end, 1);
		setVisibility(GONE);
	}

	private void addChoice(int text, final int handle) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onLeftRightListener != null) {
					onLeftRightListener.onLeftRightChoice(handle);
				}
			}
		});
		addView(button);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setOnLeftRightListener(IOnLeftRightChoice listener) {
		onLeftRightListener = listener;
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		removeCallbacks(lockRunnable);
		setVisibility(GONE);
	}

	/** Shows the locker after delayMs, unless hidden before. */
	public void delayedLock(int delayMs) {
		removeCallbacks(lockRunnable);
		postDelayed(lockRunnable, delayMs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Swallow every touch that reaches the overlay itself.
		return true;
	}
}
