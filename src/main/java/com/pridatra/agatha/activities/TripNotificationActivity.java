package com.pridatra.agatha.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.notifications.BypassNotification;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.tasks.ServiceActivationTask;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.alerts.AudioNotifier;
import com.pridatra.common.alerts.VibrationNotifier;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.FenceActionState;
import com.pridatra.common.models.UiActions;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Full-screen activity that wakes and unlocks the device to show trip notifications. Each
 * notification arrives as a JSON FenceActionState in the "MESSAGE" extra.
 */
public class TripNotificationActivity extends ActionBarActivity {

	private static final String TAG = "TripNotificationActivity";
	/**
	 * Saved as true in onSaveInstanceState, so a recreated activity does not replay the
	 * notification from its original intent extras.
	 */
	private static final String EXTRA_KEY_RESTARTED = "activity_restarted";

	/**
	 * Static so that resetTask and the render methods reach the application context. It is
	 * reassigned on every create.
	 */
	static Context appContext;

	/**
	 * Variants of the bottom strip drawn by setBottomMessage.
	 */
	enum MessageBottom {
		NONE,
		SUPPORT_HEADS_UP,
		SUPPORT_BYPASS,
		COMMAND_RED_LIGHT,
		COMMAND_GREEN_LIGHT
	}

	// ui elements and animations
	LinearLayout profileSwitcher;

	// support bypass notification
	private BypassNotification bypassNotification;

	// notification state
	private static FenceActionState notification;
	/**
	 * Static and shared across instances. It is read and written only by the notify methods,
	 * onCreate and resetFence.
	 */
	private static volatile boolean soundPlayed;
	private AudioNotifier soundPlayer;
	private VibrationNotifier vibrator;
	/**
	 * Shared across instances. Each keepScreenOn call adds one hold, and clearScreenFlags drains
	 * them all.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	
	private Handler handler = new Handler();	// used to schedule the screen reset
 
	/**
	 * Runs 30 seconds after an exit or thank-you message. Any new intent, back press or staging
	 * tap cancels it first.
	 */
	private Runnable resetTask = new Runnable() {
		public void run() {
			Logger.trace(TAG, "Reseting screen");
			new ServiceActivationTask(appContext).start();
			cancelReset();
			clearScreenFlags();
			finish();	// that's all
		}
	};

	/**
	 * Sets the screen to never turn off or auto-lock while this activity is displayed.
	 */
	private void keepScreenOn() {
		
		// apply standard window flags
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Logger.trace(TAG, "Defined window flags");
		
		// the wake lock is created once and shared across instances of this activity
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, not just keep it
			// on.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
		}
		// Acquired without a timeout. It stays held until clearScreenFlags runs on reset, back
		// press, staging dismissal or destroy.
		wakeLock.acquire();
		Logger.trace(TAG, "Acquired powerLock");
	}

	/**
	 * Clears the screen window flags and releases the hold on the screen wake lock.
	 */
	final void clearScreenFlags() {
		
		Window window = getWindow();
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		window.clearFlags(flags);
		Logger.trace(TAG, "Removed window flags");
		// release the wake lock until it is no longer held
		if (wakeLock != null) {
			// The wake lock is reference counted, and every onCreate acquires it once more, so it
			// is released repeatedly until no hold remains. If a release throws because nothing is
			// held, isHeld() is false and the loop ends.
			while (true) {
				Logger.trace(TAG, "Releasing powerLock");
				try {
					wakeLock.release();
				} catch (Exception ex) {
					Logger.error(TAG, "Under released, giving up");
				}
				// but break if it is in fact not held
				if (!wakeLock.isHeld())
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		keepScreenOn();
		
		setContentView(R.layout.trip_notification);
		
		// application context
		appContext = getApplicationContext();

		findViews();
		updateTitle();
		
		vibrator = new VibrationNotifier(appContext);
		soundPlayer = AudioNotifier.getInstance(appContext);
		soundPlayed = false;

		// The state is emptied on every create. A restarted activity therefore renders nothing and
		// plays no sound until a new intent arrives.
		notification = new FenceActionState();

		// determine if activity is restarted, or a fresh launch
		boolean wasActivityRestarted = false;
		if (savedInstanceState != null) {
			wasActivityRestarted = savedInstanceState.getBoolean(EXTRA_KEY_RESTARTED);
		}

		// on a fresh launch, render the notification from the intent extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (!wasActivityRestarted) {
				Gson gson = new Gson();
	   			FenceActionState restoreNotification = gson.fromJson(extras.getString("MESSAGE"), FenceActionState.class);
				// unpack the data correctly
				if (restoreNotification.currentFence == null) {
					notification.currentAction = restoreNotification.currentAction;
				} else {
					notification = restoreNotification;
				}
				cancelReset();
				updateNotification(true);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The handled actions are reported as consumed. Only other actions are passed to the
		// default handler.
		boolean actionEventProcessed = true;

		// in staging, a tap either dismisses the exit notification or requests the next step
		switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN:
				Logger.debug(TAG, "Action was DOWN");
				if (AppUtils.isStagingEnvironment()) {
					// In staging, a tap on the exit message dismisses at once instead of waiting
					// for the 30-second reset.
					if (UiActions.ACTION.NOTIFICATION_EXITING == notification.currentAction) {
						cancelReset();
						clearScreenFlags();
						// The state is static, so clearing it makes a later onNewIntent start from
						// an empty state.
						notification = null;
						finish();
					} else {
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.pridatra.staging.NEXT_STEP"));
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				Logger.debug(TAG, "Action was UP");
				break;
			case MotionEvent.ACTION_CANCEL:
				Logger.debug(TAG, "Action was CANCEL");
				break;
			case MotionEvent.ACTION_OUTSIDE:
				Logger.debug(TAG, "Movement occurred outside bounds " +
						"of current screen element");
				break;
			case MotionEvent.ACTION_MOVE:
				Logger.debug(TAG, "Action was MOVE");
				break;
			default:
				actionEventProcessed = super.onTouchEvent(event);
				break;
		}

		return actionEventProcessed;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_KEY_RESTARTED, true);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets the activity's title and subtitle based on the current vehicle.
	 */
	private void updateTitle() {
		Vehicle currentVehicle = SessionStore.getInstance(appContext).getCurrentVehicle();
		if (currentVehicle != null) {
			if (!currentVehicle.isHeadsupMode()) {
				// The null check must come first. A unit name that is empty or contains
				// "VehicleId_" counts as missing and falls back to the licence plate.
				if (currentVehicle.unitName == null || currentVehicle.unitName.contains("VehicleId_") || currentVehicle.unitName.length() <= 0) {
					if (currentVehicle.licencePlate.length() > 0) {
						// Locale.US keeps upper-casing independent of the device locale.
						getSupportActionBar().setTitle(currentVehicle.licencePlate.toUpperCase(Locale.US));
						getSupportActionBar().setDisplayShowTitleEnabled(true);
					} else {
						getSupportActionBar().setDisplayShowTitleEnabled(false);
					}
				} else {
					getSupportActionBar().setTitle(currentVehicle.unitName);
					getSupportActionBar().setSubtitle(currentVehicle.licencePlate.toUpperCase(Locale.US));
					getSupportActionBar().setDisplayShowTitleEnabled(true);
				}
			} else {
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
		} else {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.trace(TAG, "onNewIntent");

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
	   			// The state is null after a back press or staging dismissal.
	   			if (notification == null) notification = new FenceActionState();

	   			Gson gson = new Gson();
	   			FenceActionState restoreNotification = gson.fromJson(extras.getString("MESSAGE"), FenceActionState.class);
				// Only non-null fields are merged, so an action-only message keeps the fence from
				// the previous message. The two-mile, one-mile and exit texts depend on that
				// fence.
				if (restoreNotification != null) {
					if (restoreNotification.currentFence != null) {
						notification.currentFence = restoreNotification.currentFence;
					}
					if (restoreNotification.currentAction != null) {
						notification.currentAction = restoreNotification.currentAction;
					}
				}
			}

			// cancel any scheduled reset and render the most recent notification
			cancelReset();
			updateNotification(true);
		}
	}
	
	@Override
	protected void onStart() {

		super.onStart();
        AppboyHelper.displayInAppMessage(this);
	}
	
	@Override
	protected void onStop() {
		AppboyHelper.startSession(this);

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.trace(TAG, "onResume");
		if (notification != null) {
			if (notification.currentFence != null) {
				Logger.debug(TAG, "Fence: " + notification.currentFence.toString());
			}
			Logger.debug(TAG, "Command: " + notification.currentAction);
		}
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Logger.trace(TAG, "onConfigurationChanged");

		// Configuration changes are handled here without recreation. The layout is re-inflated and
		// findViews rebinds the fields, which otherwise would still point at the discarded views.
		setContentView(R.layout.trip_notification);
		
		findViews();

		// Redraws silently so that rotating the device does not replay the alert.
		updateNotification(false);
	}

	@Override
	protected void onDestroy() {
		// Ended by the system, e.g. some time after Home, without the reset or back press that release it.
		if (wakeLock != null && wakeLock.isHeld()) {
			clearScreenFlags();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		((AgathaApp) getApplication()).sendButtonPressEvent(this, "trip_notification_activity_button_back");
		
		Logger.trace(TAG, "Back button pressed");

		cancelReset();
		clearScreenFlags();
		// The state is static, so clearing it makes a later onNewIntent start from an empty state.
		notification = null;

		finish();	// that's all
	}


	// -------------------------------------------------------------------------------------------
	// UI rendering
	// -------------------------------------------------------------------------------------------
	
	/**
	 * Maps UI elements to variables that use them.
	 */
	private void findViews() {
		
		profileSwitcher = (LinearLayout) findViewById(R.id.profileSwitcher);
		
		bypassNotification = (BypassNotification) findViewById(R.id.bypass_notification);
	}
	
	/**
	 * Renders notification based on state of fields related to it.
	 * 
	 * @param playSound Plays a sound if true, silently redraws otherwise
	 */
	private void updateNotification(boolean playSound) {

		Logger.trace(TAG, "Update, with playsound: " + playSound);
		
		// After a dismissal the state is null, and after a restart it has no action: nothing is drawn.
		if (notification != null && notification.currentAction != null) {

			// fade out before rendering the current action
			UiActions.ACTION command = notification.currentAction;
			fadeOutLayout();

			// Actions not listed here leave the faded layout unchanged.
			switch (command) {

				case NOTIFICATION_EXITING:
					resetFence(playSound);
					break;

				case COMMAND_FOLLOW_ROAD_SIGNS:
					notifyPullIn(playSound);
					break;

				case COMMAND_BYPASS_STATION:
					notifyBypass(playSound);
					break;

				case NOTIFICATION_2_MILES:
					notifyTwoMiles(playSound);
					break;

				case NOTIFICATION_1_MILE:
					notifyOneMile(playSound);
					break;

				case COMMAND_FOLLOW_TRANSPONDER:
					notifyFollowTransponder(playSound);
					break;
			}
		}
	}
	
	/**
	 * Cancel the scheduled reset operation.
	 */
	final void cancelReset() {
		handler.removeCallbacks(resetTask);
	}

	/**
	 * Imposes a fade-out animation on the main layout elements.
	 */
	@SuppressLint("NewApi")
	private void fadeOutLayout() {
		// View.setAlpha needs API 11. Older devices skip the fade entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Animation fadeOutAnim = AnimationUtils.loadAnimation(appContext, R.anim.fade_out);
			fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					profileSwitcher.setAlpha(1f);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					// do nothing
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Alpha is set explicitly because the animation's own effect does not persist.
					// The layout stays dimmed at half opacity after the fade.
					profileSwitcher.setAlpha(0.5f);
				}
			});

			profileSwitcher.startAnimation(fadeOutAnim);
		}
	}
	
	// -------------------------------------------------------------------------------------------
	// cloud action handlers
	// -------------------------------------------------------------------------------------------

	/**
	 * Shows the exit message and schedules the screen reset.
	 * @param playSound Plays a sound if true, otherwise mute
	 */
	private void resetFence(boolean playSound) {

		Logger.trace(TAG, "Reset current fence");

		// thank the driver if the most recent clearance was a bypass
		ClearanceTransaction mostRecentTransaction =
			SessionStore.getInstance(appContext).getMostRecentInstruction();

		// Without any recorded transaction, the plain exit message is shown.
		if (mostRecentTransaction == null) {
			notifyExit(playSound);
		} else {
			if (mostRecentTransaction.command.equals(
				ClearanceTransaction.Commands.BYPASS)) {
				notifyThankYou(playSound);
			} else {
				notifyExit(playSound);
			}
		}

		// clear notifier after a delay of 30 seconds
		handler.postDelayed(resetTask, 30000);
		// Resetting the flag after an exit lets the one-mile alert sound again at the next site.
		// Every notify method sets it to true even when muted.
		soundPlayed = false;
	}
	
	/**
	 * Sets bottom message icons and text.
	 * 
	 * @param messageType type of message
	 */
	private void setBottomMessage(MessageBottom messageType) {

		// in trip bottom message
		ImageView lightRed = (ImageView) findViewById(R.id.in_trip_bottom_light_red);
		ImageView lightGreen = (ImageView) findViewById(R.id.in_trip_bottom_light_green);
		ImageView supportHeadsUp = (ImageView) findViewById(R.id.in_trip_bottom_support_heads_up);
		ImageView supportBypass = (ImageView) findViewById(R.id.in_trip_bottom_support_bypass);
		TextView bottomMessage = (TextView) findViewById(R.id.in_trip_bottom_message);
		
		// adjust message content to context
		Vehicle vehicle;
		boolean isLandscape = (appContext.getResources().getConfiguration().orientation == 
			Configuration.ORIENTATION_LANDSCAPE);
		
		// Every element is hidden first so each message type shows only its own elements. NONE
		// leaves the whole bottom strip hidden.
		lightRed.setVisibility(View.GONE);
		lightGreen.setVisibility(View.GONE);
		supportHeadsUp.setVisibility(View.GONE);
		supportBypass.setVisibility(View.GONE);
		bottomMessage.setVisibility(View.GONE);

		switch (messageType) {
			
			case COMMAND_RED_LIGHT:
				Logger.trace(TAG, "Gotta display bottom message: " +
					"COMMAND_RED_LIGHT");
				lightRed.setVisibility(View.VISIBLE);
 				break;
			
			case COMMAND_GREEN_LIGHT:
				Logger.trace(TAG, "Gotta display bottom message: " +
					"COMMAND_GREEN_LIGHT");
				lightGreen.setVisibility(View.VISIBLE);
				break;
			
			case NONE:
				Logger.trace(TAG, "Gotta display bottom message: NONE");
				SessionStore session = SessionStore.getInstance(appContext);
				vehicle = session.getCurrentVehicle();

				break;
			
			case SUPPORT_HEADS_UP:
				Logger.trace(TAG, "Gotta display bottom message: " +
					"SUPPORT_HEADS_UP");
				supportHeadsUp.setVisibility(View.VISIBLE);
				if (isLandscape) {
					bottomMessage.setText(R.string.in_trip_bottom_heads_up_only_landscape);
					bottomMessage.setGravity(Gravity.CENTER_HORIZONTAL);
				} else {
					bottomMessage.setText(R.string.in_trip_bottom_heads_up_only_portrait);
					bottomMessage.setGravity(Gravity.NO_GRAVITY);
				}
				bottomMessage.setVisibility(View.VISIBLE);
				break;
				
			case SUPPORT_BYPASS:
				Logger.trace(TAG, "Gotta display bottom message: " +
					"SUPPORT_BYPASS");
				// The bypass message shows the heads-up icon as well as the bypass icon.
				supportHeadsUp.setVisibility(View.VISIBLE);
				vehicle = SessionStore.getInstance(appContext).getCurrentVehicle();
				// The bypass icon is disabled when there is no vehicle, the vehicle is in heads-up
				// mode, or its trial has expired. Otherwise it shows ready or pending depending on
				// the bypass service state.
				if (vehicle != null && !vehicle.isHeadsupMode() && !vehicle.isTrialExpired()) {
					if (SessionStore.getInstance(appContext).isBypassServiceActive()) {
						supportBypass.setImageResource(R.drawable.ic_ready_bypass);
					} else {
						supportBypass.setImageResource(R.drawable.ic_ready_bypass_pending);
					}
				} else {
					supportBypass.setImageResource(R.drawable.ic_ready_bypass_disabled);
				}
				supportBypass.setVisibility(View.VISIBLE);
				if (isLandscape) {
					bottomMessage.setText(R.string.in_trip_bottom_bypass_supported_landscape);
					bottomMessage.setGravity(Gravity.CENTER_HORIZONTAL);
				} else {
					bottomMessage.setText(R.string.in_trip_bottom_bypass_supported_portrait);
					bottomMessage.setGravity(Gravity.NO_GRAVITY);
				}
				bottomMessage.setVisibility(View.VISIBLE);
				break;
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// notification messages
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Instruct driver to follow transponder.
	 *
	 * @param playSound Plays a sound if true, otherwise mute
	 */
	private void notifyFollowTransponder(boolean playSound) {
		Logger.trace(TAG, "Instruct driver to follow transponder");

        setBottomMessage(MessageBottom.NONE);
		String message = appContext.getString(R.string.in_trip_message_follow_transponder);
		bypassNotification.showMessage(message, BypassNotification.BackgroundIdentifiers.BACKGROUND_WHITE);

		if (playSound) {
			soundPlayer.playSound(R.raw.fail);
		}

		soundPlayed = true;
	}

	/**
	 * Notify of an inspection site two miles ahead.
	 * 
	 * @param playSound Plays a sound if true, otherwise mute
	 */
	private void notifyTwoMiles(boolean playSound) {
		Logger.trace(TAG, "Notify of Wakeup Entry");
		String message =
			appContext.getString(R.string.in_trip_message_inspection_site_two_miles);

		// Requires a fence in the current state. Unlike the exit messages, this method does not
		// check it for null.
		if (!notification.currentFence.isPermanentSite()) {
			message = appContext.getString(R.string.in_trip_message_mobile_inspection_site_two_miles);
		}

		if (notification.currentFence.isPridatraFence()) {
			bypassNotification.showMessage(message, BypassNotification.BackgroundIdentifiers.BACKGROUND_GREEN_BOTTOM);
			setBottomMessage(MessageBottom.SUPPORT_BYPASS);
		} else {
			bypassNotification.showMessage(message, BypassNotification.BackgroundIdentifiers.BACKGROUND_GREEN);
			setBottomMessage(MessageBottom.SUPPORT_HEADS_UP);
		}

		if (playSound) {
			soundPlayer.playSound(R.raw.wakeup);
		}

		soundPlayed = true;
	}

	/**
	 * Notify of an inspection site one mile ahead.
	 *
	 * @param playSound Plays a sound if true, otherwise mute
	 */
	private void notifyOneMile(boolean playSound) {
		Logger.trace(TAG, "Notify of PreClearance Entry");
		String message =
				appContext.getString(R.string.in_trip_message_inspection_site_one_mile);

		// Requires a fence in the current state, as in notifyTwoMiles.
		if (!notification.currentFence.isPermanentSite()) {
			message = appContext.getString(R.string.in_trip_message_mobile_inspection_site_one_mile);
		}

		if (notification.currentFence.isPridatraFence()) {
			bypassNotification.showMessage(message, BypassNotification.BackgroundIdentifiers.BACKGROUND_GREEN_BOTTOM);
			setBottomMessage(MessageBottom.SUPPORT_BYPASS);
		} else {
			bypassNotification.showMessage(message, BypassNotification.BackgroundIdentifiers.BACKGROUND_GREEN);
			setBottomMessage(MessageBottom.SUPPORT_HEADS_UP);
		}

		// play sound, one mile alert, only if a notification hasn't been played yet
		if (playSound) {
			// The one-mile sound plays only if nothing has sounded since the last exit, so an
			// earlier two-mile alert keeps this one silent.
			if (!soundPlayed) {
				soundPlayer.playSound(R.raw.wakeup);
			}
		}

		soundPlayed = true;

		// Logged on every render, including silent redraws after a configuration change.
		AppboyHelper.logActivityEvent(this, AppboyHelper.headsUpNotification1Mile);
	}

	/**
	 * Instruct driver to pull in.
	 * 
	 * @param playSound Plays a sound if true, otherwise mute
	 */
	private void notifyPullIn(boolean playSound) {
		Logger.trace(TAG, "Instruct driver to pullin");
		String message = appContext.getString(R.string.in_trip_message_pullin);
		bypassNotification.showMessage(message, BypassNotification.BackgroundIdentifiers.BACKGROUND_WHITE);

		setBottomMessage(MessageBottom.COMMAND_RED_LIGHT);
		if (playSound) {
			soundPlayer.playSound(R.raw.fail);
			vibrator.vibrate();
		}

		soundPlayed = true;
	}

	/**
	 * Instruct driver to bypass.
	 * 
	 * @param playSound Plays a sound if true, otherwise mute
	 */
	private void notifyBypass(boolean playSound) {
		Logger.trace(TAG, "Instruct driver to bypass");

		bypassNotification.showBypassMessage();

		setBottomMessage(MessageBottom.COMMAND_GREEN_LIGHT);
		if (playSound) {
			soundPlayer.playSound(R.raw.success);
			vibrator.vibrate();
		}

		soundPlayed = true;
	}

	/**
	 * Notify with thank you.
	 * 
	 * @param playSound Plays a sound if true, otherwise mute
	 */
	private void notifyThankYou(boolean playSound) {
		Logger.trace(TAG, "Notify with Thank You");

		String message =
			appContext.getString(R.string.in_trip_message_exiting_non_pridatra);
		// override the message for the service's own fences
		if (notification.currentFence != null) {
			if (notification.currentFence.isPridatraFence()) {
				message = appContext.getString(R.string.in_trip_message_thanks_for_using_pridatra);
			}
		}
		bypassNotification.showMessage(message, BypassNotification.BackgroundIdentifiers.BACKGROUND_BLUE);
		
		setBottomMessage(MessageBottom.NONE);
		if (playSound) {
			soundPlayer.playSound(R.raw.exit);
			vibrator.vibrate();
		}

		soundPlayed = true;
	}

	/**
	 * Notify with exit message.
	 * 
	 * @param playSound Plays a sound if true, otherwise mute
	 */
	private void notifyExit(boolean playSound) {
		Logger.trace(TAG, "Notify with Exit Message");
		
		String message =
			appContext.getString(R.string.in_trip_message_exiting_non_pridatra);

		// override the message for the service's own fences
		if (notification.currentFence != null) {
			if (notification.currentFence.isPridatraFence()) {
				message = appContext.getString(R.string.in_trip_message_exiting_pridatra);
			}
		}
		bypassNotification.showMessage(message, BypassNotification.BackgroundIdentifiers.BACKGROUND_BLUE);
		
		setBottomMessage(MessageBottom.NONE);
		
		if (playSound) {
			soundPlayer.playSound(R.raw.exit);
			vibrator.vibrate();
		}

		soundPlayed = true;
	}
}
