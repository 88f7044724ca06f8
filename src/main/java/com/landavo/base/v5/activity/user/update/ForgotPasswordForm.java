/*
 * Collects an email address, enables the toolbar Next item once the text validates, and sends a
 * reset-link request on a background task. Either the Next item or the keyboard send action
 * reaches startResetPwd, which validates the address and calls runResetPwdTask. That method shows
 * a wait dialog, starts ResetPasswordTask and posts mStopTaskRunnable after Params.TIMEOUT_LONG. A
 * finished task removes the timeout through resetPwdCompleted, while a timeout that finds the task
 * running cancels it so its result is ignored. On success the user moves to ForgotPasswordLink
 * with the entered email.
 */
package com.landavo.base.v5.activity.user.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.StatusBarRemover;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.Utilities;
import com.landavo.base.v5.util.BitmapUtil;
import com.landavo.base.v5.widget.CustomEditText;

/**
 * Asks for email address
 * Sends link for reset request
 */
public class ForgotPasswordForm extends CabsAppCompatActivity implements TextView.OnEditorActionListener {

	/**
	 * Set on the first text change, so textUpdated resets the button theme for an empty field only
	 * after the user has typed.
	 */
	private boolean currentlyBeenEdited;

	@BindView(R.id.activity_forgot_password_email)
	CustomEditText emailField;

	/**
	 * Stays null until onCreateOptionsMenu runs; its enabled state is what isMenuEnabled reports,
	 * gating the menu path to startResetPwd.
	 */
	private MenuItem forgotpassMenuItem;

	/**
	 * Holds only the latest message passed to setErrorMsg.
	 */
	private final StringBuilder errorSb = new StringBuilder();
	/**
	 * Tells onCreateOptionsMenu to start with Next enabled. It is set by a non-empty EMAIL extra
	 * or by a valid typed address, and cleared once onCreateOptionsMenu consumes it.
	 */
	private boolean intentstatus = false;
	private boolean isFromRegistered;
	/**
	 * Saved by startResetPwd so a retry from the timeout dialog resends the same address even if
	 * the field has changed since.
	 */
	private String userEmail = "";

	private Handler stopHandler = new Handler();
	/**
	 * Holds the latest task; each run replaces it, and both the timeout and resetPwdCompleted read
	 * it.
	 */
	private ResetPasswordTask resetPwdTask;

	/**
	 * Runs after Params.TIMEOUT_LONG unless removed first. It always hides the wait dialog, but
	 * cancels the task and offers a retry only if the task is still RUNNING. The retry calls
	 * runResetPwdTask with the saved userEmail, and the cancel choice uses stopActivityListener.
	 */
	protected Runnable mStopTaskRunnable = new Runnable() {
		@Override
		public void run() {
			popupDialogManager.hideWaitMessage();
			if (resetPwdTask != null && resetPwdTask.getStatus().equals(AsyncTask.Status.RUNNING)) {

				// stop the reset password task
				resetPwdTask.cancel(true);

				// show error
				popupDialogManager.showChoiceMessage(DIALOG_TITLE_ERROR, getString(R.string.error_choice_reset_pwd), getString(R.string.btn_try_again),
						getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								runResetPwdTask();
							}
						}, stopActivityListener);
			}
		}
	};
	AppEventLogger eventLogger;
	StatusBarRemover statusBarRemover;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so any read of it during the base setup already sees
		// false.
		shouldStatusBarRemoved = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		// Fills emailField through ForgotPasswordForm_ViewBinding; it must follow setContentView
		// so the view exists to be found.
		ButterKnife.bind(this);
		Toolbar mToolBar = findViewById(R.id.toolbar_forgot);
		mToolBar.setVerticalFadingEdgeEnabled(true);
		setSupportActionBar(mToolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Forgot Password?");
		mToolBar.setVerticalFadingEdgeEnabled(true);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bEvent = new Bundle();
				bEvent.putString("eventCategory", "Button");
				bEvent.putString("eventAction", "Touch");
				bEvent.putString("eventLabel", "Back");
				CabsApplication.getFirebaseAnalytics().logEvent("view_item", bEvent);
				finish();
			}
		});

		// Reset Password Field
		emailField.setOnEditorActionListener(this);
		emailField.setTextListener(new CustomEditText.ErrorTextListener() {
			@Override
			public void textUpdated(String text, boolean hasLostFocus, boolean isFocused) {
				Bundle bEvent = new Bundle();
				bEvent.putString("eventCategory", "Form");
				bEvent.putString("eventAction", "Touch");
				bEvent.putString("eventLabel", "Email");
				CabsApplication.getFirebaseAnalytics().logEvent("view_item", bEvent);
				// The currentlyBeenEdited check keeps an empty field from resetting the theme
				// before any typing.
				if (TextUtils.isEmpty(emailField.getText()) && currentlyBeenEdited)
					setButtonTheme(false);
			}

			@Override
			public void onTextChanged(boolean hasText) {
				currentlyBeenEdited = true;
				// Resets the IME action on every change; it goes back to SEND only when the text
				// validates, so the keyboard send key submits only a valid-looking address.
				emailField.setImeOptions(EditorInfo.IME_ACTION_NONE);
				if (emailField.getText().length() > 0) {
					emailField.setErrorLabel("");
					emailField.removeErrorLabel();
					setButtonTheme(true);
					if (LibUtilities.validateEmailAddress(emailField.getText())) {
						// Before the menu exists this step is skipped, and onCreateOptionsMenu
						// sets the initial state.
						if (forgotpassMenuItem != null) {
							forgotpassMenuItem.setEnabled(true);
							forgotpassMenuItem.setTitle(Html.fromHtml("<font color='#e78732'>Next</font>"));
							intentstatus = true;
						}
						emailField.setImeOptions(EditorInfo.IME_ACTION_SEND);

					} else if (!LibUtilities.validateEmailAddress(emailField.getText().toString())) {
						emailField.setTickIcon(false);
						emailField.setEditText_BottomLine_Background_grey();
					}
				} else {
					setButtonTheme(false);
				}
			}
		});
		emailField.setOnClearClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when the field is already empty. Next is disabled only if the tick
				// icon was showing.
				if (emailField.getText().length() == 0) {
					emailField.setImeOptions(EditorInfo.IME_ACTION_NONE);
					setButtonTheme(false);
					if (emailField.getTickIcon_status()) {
						emailField.setTickIcon(false);
						forgotpassMenuItem.setEnabled(false);
						forgotpassMenuItem.setTitle(Html.fromHtml("<font color='#e9e8e9'>Next</font>"));
					}
				}
			}
		});

		Bundle bundleExtra = getIntent().getExtras();
		if (bundleExtra != null) {
			if (bundleExtra.containsKey(BundleKey.FROM_REGISTRATION_STATE.key)) {
				isFromRegistered = bundleExtra.getBoolean(BundleKey.FROM_REGISTRATION_STATE.key);
			}
			// Any non-empty EMAIL extra prefills the field and marks Next to start enabled; it is
			// not validated here, but startResetPwd checks it before sending.
			if (bundleExtra.containsKey(BundleKey.EMAIL.key) && bundleExtra.getString(BundleKey.EMAIL.key).length() > 0) {
				emailField.setText(bundleExtra.getString(BundleKey.EMAIL.key));
				intentstatus = true;
			}
		}
		eventLogger = new AppEventLogger();
	}

	/**
	 * Returns false for null, otherwise whether the whole string matches the platform email
	 * pattern.
	 */
	public static final boolean isValidEmail(String target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventLogger.logScreen(this, AppEventLogger.vForgotPasswordScreen);
	}

	// Add the reset option to the action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.reset, menu);
		forgotpassMenuItem = menu.findItem(R.id.action_reset);
		// Next starts disabled and greyed. A pending intentstatus enables and highlights it once
		// and is then cleared, so a later menu rebuild starts disabled unless it is set again.
		forgotpassMenuItem.setEnabled(false);
		menu.findItem(R.id.action_reset).setTitle(Html.fromHtml("<font color='#e9e8e9'>Next</font>"));
		if (intentstatus) {
			forgotpassMenuItem.setEnabled(true);
			forgotpassMenuItem.setTitle(Html.fromHtml("<font color='#e78732'>Next</font>"));
			intentstatus = false;
		}
		return menu.hasVisibleItems();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_reset:
				// A tap on a disabled Next does nothing. The super call still runs for every item.
				if (isMenuEnabled())
					startResetPwd();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean isMenuEnabled() {
		// Reports false while the menu has not been created.
		return forgotpassMenuItem != null ? forgotpassMenuItem.isEnabled() : false;
	}

	public void setButtonTheme(boolean state) {
	}

	// Validate email and start reset password process
	private void startResetPwd() {
		userEmail = emailField.getText().toString();

		// The attempt is counted before validation, so invalid submissions count too.
		eventLogger.trackAttemptCountForEvent(AppEventLogger.kEventResetPassword);

		// check email
		if (!LibUtilities.validateEmailAddress(userEmail)) {
			emailField.setErrorLabel("Please enter a valid email address");
			emailField.setTickIcon(false);
			emailField.addErrorLabel();
		} else {
			emailField.setErrorLabel("");
			emailField.removeErrorLabel();
			runResetPwdTask();
		}
	}

	private void runResetPwdTask() {
		popupDialogManager.showWaitMessage();

		// run the reset password task
		resetPwdTask = new ResetPasswordTask();
		resetPwdTask.execute(userEmail);

		// start stop timer
		stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_LONG);
	}

	/**
	 * Called from onPostExecute with a flag that is true when the request did not succeed. The
	 * timeout is removed first so it cannot fire after completion. On failure it logs success
	 * false with a server-error reason and shows the task's error text. On success it logs success
	 * true, opens ForgotPasswordLink with the field's current text under FROM_FORGOT_PASSWORD, and
	 * finishes this screen.
	 */
	private void resetPwdCompleted(boolean connectionError) {
		stopHandler.removeCallbacks(mStopTaskRunnable);
		popupDialogManager.hideWaitMessage();
		if (connectionError) {
			eventLogger.setValue(AppEventLogger.vFalse, AppEventLogger.kSuccess, AppEventLogger.kEventResetPassword);
			eventLogger.setValue(AppEventLogger.vFailReasonServerError, AppEventLogger.kFailReason, AppEventLogger.kEventResetPassword);
			AppEventLogger.logEventWithName(AppEventLogger.kEventResetPassword, eventLogger.logParameters(AppEventLogger.kEventResetPassword));
			popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, resetPwdTask.getError(), null);
		} else {
			eventLogger.setValue(AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventResetPassword);
			AppEventLogger.logEventWithName(AppEventLogger.kEventResetPassword, eventLogger.logParameters(AppEventLogger.kEventResetPassword));
			if (isFromRegistered) {
				BitmapUtil.getScreenshot(findViewById(android.R.id.content));
				Intent intent = new Intent(ForgotPasswordForm.this, ForgotPasswordLink.class);
				intent.putExtra(BundleKey.FROM_FORGOT_PASSWORD.key, emailField.getText().toString());
				startActivity(intent);
				finish();
			} else {
				BitmapUtil.getScreenshot(findViewById(android.R.id.content));
				Intent intent = new Intent(ForgotPasswordForm.this, ForgotPasswordLink.class);
				intent.putExtra(BundleKey.FROM_FORGOT_PASSWORD.key, emailField.getText().toString());
				startActivity(intent);
				finish();
			}
		}

	}

	@Override
	public void setErrorMsg(String error) {
		// Clears the buffer first so it never keeps text from an earlier message.
		errorSb.setLength(0);
		errorSb.append(error);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so the listener is active only while the
		// screen is visible.
		statusBarRemover = StatusBarRemover.create(this).setListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		statusBarRemover.removeListener();
	}

	/**
	 * Takes the email as its single argument and returns true when the request did not report
	 * success.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Void, Boolean> {
		private String error = "";

		@Override
		protected Boolean doInBackground(String... args) {
			// submit reset password request
			BccUserClient bccUserClient = new BccUserClient(Utilities.getServerOption(getApplicationContext()));
			BccApiHeader bccApiHeader = Utilities.getBccApiHeader(getApplicationContext());

			boolean isResetSent = false;
			boolean connectionError = false;
			try {
				// A false return and an exception both end as failure. Only the exception path
				// replaces the client's error text with ERROR_CONNECTION.
				isResetSent = bccUserClient.sendResetPasswordLinkV2(bccApiHeader, args[0]);
				error = bccUserClient.getError();
			} catch (Exception e) {
				error = ERROR_CONNECTION;
			}
			// For example, a client return of true gives false here and leads to the success path;
			// a false return or an exception gives true.
			connectionError = !isResetSent;
			return connectionError;
		}

		public String getError() {
			return error;
		}

		@Override
		protected void onPostExecute(Boolean connectionError) {
			if (!isCancelled()) {
				if (connectionError != null) {
					// resetPwdCompleted won't be called when the task is cancelled
					resetPwdCompleted(connectionError);
				} else {
					// Does the same cleanup as resetPwdCompleted, but shows the generic connection
					// error instead of the task's text.
					stopHandler.removeCallbacks(mStopTaskRunnable);
					popupDialogManager.hideWaitMessage();
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, ERROR_CONNECTION, null);
				}
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only SEND submits, and onTextChanged enables it only for a valid address; other actions
		// return false and get default handling.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			doResetPassword();
			return true;
		}
		return false;
	}

	/**
	 * Logs a Submit event and then follows the same validation and request path as the Next item,
	 * without checking whether Next is enabled.
	 */
	void doResetPassword() {
		Bundle bEvent = new Bundle();
		bEvent.putString("eventCategory", "Button");
		bEvent.putString("eventAction", "Touch");
		bEvent.putString("eventLabel", "Submit");
		CabsApplication.getFirebaseAnalytics().logEvent("view_item", bEvent);
		startResetPwd();
	}
}
