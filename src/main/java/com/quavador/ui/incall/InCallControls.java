/*
 * Turns the current call and media state into a grid of action buttons and forwards each press to
 * one listener. setCallState and setMediaState store their argument and then rebuild every button.
 * offeredActions chooses the codes in display order, and refresh lays them out in rows and labels
 * each one by its code. A click calls onTrigger with that code and the stored call; with no
 * listener set, presses and video requests go nowhere.
 */
package com.quavador.ui.incall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quavador.api.MediaState;
import com.quavador.api.SipCallSession;
import com.quavador.evcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-call buttons: one a action that fits the call and media state, labelled from the
 * call_actions array (indexed by action number). A call with id -1 is a telephone call: mute and
 * speaker only.
 */
public class InCallControls extends LinearLayout implements IOnCallActionTrigger {
	/**
	 * refresh opens a new row whenever the current one already holds this many buttons, so 11
	 * actions give rows of 4, 4 and 3.
	 */
	private static final int PER_ROW = 4;
	private IOnCallActionTrigger onTriggerListener;
	private SipCallSession call;
	private MediaState media = new MediaState();

	public InCallControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnTriggerListener(IOnCallActionTrigger listener) {
		onTriggerListener = listener;
	}

	public void setCallState(SipCallSession callInfo) {
		call = callInfo;
		refresh();
	}

	public void setMediaState(MediaState mediaState) {
		// A null argument keeps the previous media state, but the buttons are still rebuilt.
		if (mediaState != null) {
			media = mediaState;
		}
		refresh();
	}

	/** The actions that this call and media state allow, in display order. */
	List<Integer> offeredActions() {
		List<Integer> actions = new ArrayList<Integer>();
		// Any ended call offers nothing unless its id is -1; that telephone call keeps its mute
		// and speaker buttons even after it ends.
		if (call == null || (call.getCallId() != -1 && call.isAfterEnded())) {
			return actions;
		}
		if (call.isIncoming() && call.isBeforeConfirmed()) {
			actions.add(TAKE_CALL);
			actions.add(DECLINE_CALL);
			actions.add(DONT_TAKE_CALL);
			return actions;
		}
		// Each toggle offers the reverse of the current state, so a muted microphone gives
		// MUTE_OFF.
		actions.add(media.isMicrophoneMute ? MUTE_OFF : MUTE_ON);
		actions.add(media.isSpeakerphoneOn ? SPEAKER_OFF : SPEAKER_ON);
		if (call.getCallId() == -1) {
			return actions;
		}
		actions.add(TERMINATE_CALL);
		if (call.isOngoing()) {
			actions.add(media.isBluetoothScoOn ? BLUETOOTH_OFF : BLUETOOTH_ON);
			actions.add(TOGGLE_HOLD);
			actions.add(DTMF_DISPLAY);
			actions.add(DETAILED_DISPLAY);
			actions.add(MEDIA_SETTINGS);
			actions.add(ADD_CALL);
			actions.add(XFER_CALL);
			actions.add(TRANSFER_CALL);
			actions.add(call.isRecording() ? STOP_RECORDING : START_RECORDING);
			actions.add(call.mediaHasVideo() ? STOP_VIDEO : START_VIDEO);
			if (call.sas != null) {
				actions.add(call.sasVerified ? ZRTP_REVOKE : ZRTP_TRUST);
			}
		}
		return actions;
	}

	private void refresh() {
		removeAllViews();
		// labels[action] needs the array to reach index 23, the highest code offered.
		String[] labels = getResources().getStringArray(R.array.call_actions);
		LinearLayout row = null;
		for (final int action : offeredActions()) {
			if (row == null || row.getChildCount() == PER_ROW) {
				row = new LinearLayout(getContext());
				addView(row);
			}
			Button button = new Button(getContext());
			button.setText(labels[action]);
			button.setTag(action);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTrigger(action, call);
				}
			});
			// Zero width with weight 1 shares each row's width evenly among its buttons.
			row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	@Override
	public void onTrigger(int whichAction, SipCallSession callInfo) {
		if (onTriggerListener != null) {
			onTriggerListener.onTrigger(whichAction, callInfo);
		}
	}

	@Override
	public void onDisplayVideo(boolean show) {
		if (onTriggerListener != null) {
			onTriggerListener.onDisplayVideo(show);
		}
	}
}
