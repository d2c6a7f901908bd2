/*
 * Lets the user drive up and down movement through MainApp by holding slow or fast direction
 * buttons, and opens the status or setup screens. It registers itself with MainApp as the
 * connection callback in onResume, then enables or grays out the movement and settings buttons as
 * connect, fail, timeout or lost events arrive. Each such change is mirrored in the was* flags,
 * because initViews re-inflates the layout on a configuration change and those flags are what
 * onConfigurationChanged uses to restore the buttons. Leaving for another screen always finishes
 * this activity.
 */
package com.garnodex.lgcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ControlActivity extends BaseActivity implements
		IConnectionCallback {

	private ImageButton refreshButton;
	private ImageButton setUpButton;
	private ImageButton upButton;
	private ImageButton downButton;
	private ImageButton fastUpButton;
	private ImageButton fastDownButton;
	private ImageButton doneButton;

	/**
	 * Remembered enabled state of each control: set on connect and in onResume when already
	 * connected, cleared on connection loss, and read by onConfigurationChanged to restore the
	 * fresh views.
	 */
	private boolean wasSetUpEnabled;
	private boolean wasUpEnabled;
	private boolean wasDownEnabled;
	private boolean wasFastUpEnabled;
	private boolean wasFastDownEnabled;

	private MainApp mApp;
	/**
	 * Non-cancelable wait dialog shown while a retry or reconnect is in progress; built once in
	 * onCreate and reused by every retry path.
	 */
	private AlertDialog connectingDialog;
	/**
	 * Posts the 20-second auto-dismiss of connectingDialog after each retry.
	 */
	private Handler waitHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first: it also assigns mApp, which onResume and every listener depend
		// on.
		initViews();
		waitHandler = new Handler();
		View wait = LayoutInflater.from(this).inflate(R.layout.dialog_wait,
				null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(wait).setCancelable(false);
		connectingDialog = dialogBuilder.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears MainApp's reconnect flag on each return to this screen; it is set again only when
		// the user picks Reconnect after a lost connection.
		mApp.setReconnect(false);
		// Registers this activity to receive MainApp's connection events, which drive the button
		// states.
		mApp.registerconnectionCallbackStatus(this);

		// Only the flags are set here; the views themselves are updated from them on the next
		// configuration change or by dismissOnConnect.
		if (mApp.getIsConnected()) {
			wasSetUpEnabled = true;
			wasUpEnabled = true;
			wasDownEnabled = true;
			wasFastUpEnabled = true;
			wasFastDownEnabled = true;
		}
	}

	/**
	 * initViews re-inflates the layout, giving fresh buttons in their layout defaults, so each one
	 * is re-enabled or grayed from its remembered flag; a gray drawable always pairs with a
	 * disabled button.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initViews();

		if (wasSetUpEnabled) {
			setUpButton.setEnabled(true);
			setUpButton.setBackgroundResource(R.drawable.settings);
		} else {
			setUpButton.setEnabled(false);
			setUpButton.setBackgroundResource(R.drawable.settings_gray);
		}

		if (wasUpEnabled) {
			upButton.setEnabled(true);
			upButton.setBackgroundResource(R.drawable.chevron_up_selector);
		} else {
			upButton.setEnabled(false);
			upButton.setBackgroundResource(R.drawable.chevron_up_gray);
		}

		if (wasDownEnabled) {
			downButton.setEnabled(true);
			downButton.setBackgroundResource(R.drawable.chevron_down_selector);
		} else {
			downButton.setEnabled(false);
			downButton.setBackgroundResource(R.drawable.chevron_down_gray);
		}

		if (wasFastUpEnabled) {
			fastUpButton.setEnabled(true);
			fastUpButton.setBackgroundResource(R.drawable.double_chevron_up_selector);
		} else {
			fastUpButton.setEnabled(false);
			fastUpButton.setBackgroundResource(R.drawable.double_chevron_up_gray);
		}

		if (wasFastDownEnabled) {
			fastDownButton.setEnabled(true);
			fastDownButton.setBackgroundResource(R.drawable.double_chevron_down_selector);
		} else {
			fastDownButton.setEnabled(false);
			fastDownButton.setBackgroundResource(R.drawable.double_chevron_down_gray);
		}

	}

	/**
	 * Inflates activity_control, looks up every button and wires the listeners; it runs from
	 * onCreate and again on each configuration change, so listeners are attached to the new views
	 * every time.
	 */
	public void initViews() {
		setContentView(R.layout.activity_control);
		mApp = (MainApp) getApplication();
		refreshButton = findViewById(R.id.bt_refresh);
		setUpButton = findViewById(R.id.bt_settings);
		upButton = findViewById(R.id.bt_up);
		downButton = findViewById(R.id.bt_down);
		fastUpButton = findViewById(R.id.bt_fast_up);
		fastDownButton = findViewById(R.id.bt_fast_down);
		doneButton = findViewById(R.id.bt_done);

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlActivity.this.gotoStatusActivity();
			}
		});

		setUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlActivity.this.gotoSetupActivity();
			}
		});

		// Movement is press-and-hold: ACTION_DOWN starts slow upward movement and ACTION_UP stops
		// it, with setPressed keeping the pressed look in sync. The other three direction buttons
		// repeat this pattern with their own MainApp calls.
		upButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					mApp.moveSlowUp(true);
					break;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					mApp.moveSlowUp(false);
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});

		downButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					mApp.moveSlowDown(true);
					break;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					mApp.moveSlowDown(false);
					break;
				default:
					break;
				}
				return false;
			}
		});

		fastUpButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					mApp.moveFastUp(true);
					break;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					mApp.moveFastUp(false);
					break;
				default:
					break;
				}
				return false;
			}
		});

		fastDownButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					mApp.moveFastDown(true);
					break;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					mApp.moveFastDown(false);
				default:
					break;
				}
				return false;
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlActivity.this.gotoStatusActivity();
			}
		});
	}

	/**
	 * Replaces this screen with StatusActivity; finish() removes this one from the back stack.
	 */
	private void gotoStatusActivity() {
		startActivity(new Intent(this, StatusActivity.class));
		finish();
	}

	private void gotoSetupActivity() {
		Intent i = new Intent(this, SetupActivity.class);
		// Tells SetupActivity it was opened from this screen.
		i.putExtra("fromControl", true);
		startActivity(i);
		finish();
	}

	/**
	 * Called by MainApp when a connection attempt times out; the error dialog is built on the UI
	 * thread, and its Retry button shows the wait dialog and calls connect again.
	 */
	@Override
	public void dismissOnTimeout() {
		connectingDialog.dismiss();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(ControlActivity.this)
						.setCancelable(false).setTitle("Error")
						.setMessage("Connection Timed Out")
						.setPositiveButton("OK", null)
						.setNeutralButton("Retry", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								connectingDialog.show();
								mApp.connect();
								// Hides the wait dialog after 20000 ms whether or not the
								// connection succeeded; dismissOnConnect closes it earlier if the
								// connection completes first.
								waitHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										connectingDialog.dismiss();
									}
								}, 20000);
							}
						}).create().show();
			}
		});

	}

	/**
	 * Same retry flow as dismissOnTimeout, for a failed connection attempt.
	 */
	@Override
	public void dismissOnFail() {
		connectingDialog.dismiss();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(ControlActivity.this)
						.setCancelable(false).setTitle("Error")
						.setMessage("Connection Failed")
						.setPositiveButton("OK", null)
						.setNeutralButton("Retry", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								connectingDialog.show();
								mApp.connect();
								waitHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										connectingDialog.dismiss();
									}
								}, 20000);
							}
						}).create().show();
			}
		});
	}

	/**
	 * On a successful connection, closes the wait dialog and enables all five controls, recording
	 * each in its was* flag so a later configuration change keeps them enabled.
	 */
	@Override
	public void dismissOnConnect() {
		connectingDialog.dismiss();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setUpButton.setEnabled(true);
				setUpButton.setBackgroundResource(R.drawable.settings);
				wasSetUpEnabled = true;

				upButton.setEnabled(true);
				upButton.setBackgroundResource(R.drawable.chevron_up_selector);
				wasUpEnabled = true;

				downButton.setEnabled(true);
				downButton
						.setBackgroundResource(R.drawable.chevron_down_selector);
				wasDownEnabled = true;

				fastUpButton.setEnabled(true);
				fastUpButton
						.setBackgroundResource(R.drawable.double_chevron_up_selector);
				wasFastUpEnabled = true;

				fastDownButton.setEnabled(true);
				fastDownButton
						.setBackgroundResource(R.drawable.double_chevron_down_selector);
				wasFastDownEnabled = true;
			}
		});
	}

	/**
	 * On connection loss, offers a reconnect and disables every movement and settings control,
	 * clearing the flags so a configuration change keeps them gray.
	 */
	@Override
	public void connectionLost() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(ControlActivity.this)
						.setCancelable(false).setTitle("Error")
						.setMessage("Connection Lost")
						.setPositiveButton("OK", null)
						.setNeutralButton("Reconnect", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								connectingDialog.show();
								mApp.connect();
								waitHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										connectingDialog.dismiss();
									}
								}, 20000);
								// Marks the attempt as a reconnect in MainApp; onResume clears
								// this again.
								mApp.setReconnect(true);
							}
						}).create().show();

				setUpButton.setEnabled(false);
				setUpButton.setBackgroundResource(R.drawable.settings_gray);
				wasSetUpEnabled = false;

				upButton.setEnabled(false);
				upButton.setBackgroundResource(R.drawable.chevron_up_gray);
				wasUpEnabled = false;

				downButton.setEnabled(false);
				downButton.setBackgroundResource(R.drawable.chevron_down_gray);
				wasDownEnabled = false;

				fastUpButton.setEnabled(false);
				fastUpButton
						.setBackgroundResource(R.drawable.double_chevron_up_gray);
				wasFastUpEnabled = false;

				fastDownButton.setEnabled(false);
				fastDownButton
						.setBackgroundResource(R.drawable.double_chevron_down_gray);
				wasFastDownEnabled = false;
			}
		});
	}

}
