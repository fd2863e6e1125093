/*
 * Drives the sign-in screen, which offers username/password sign-in, in-place registration and
 * Facebook sign-in, and hands a result back to whoever started it. Taps and keyboard actions go
 * through onClick and the editor listeners into startUserLogin, startRegisterLogin or a Facebook
 * session opened with statusCallback. Every successful path ends in executeLoginTasks, which posts
 * login events, returns RESULT_OK and finishes. The screen has two modes keyed on the email
 * field's visibility: startRegisterLogin enters register mode and onBackPressed leaves it.
 * setButtonsState disables the controls while a request runs and most failure paths re-enable
 * them, while the shared mIgnore flag stops an opened Facebook session from logging in while
 * permissions are refused or retried.
 */
package com.valrofen.android.ui.login;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.events.LoginEvent;
import com.valrofen.android.events.UpdateBagCountEvent;
import com.valrofen.android.managers.error.EMSErrorType;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSLogin;
import com.valrofen.android.managers.login.EMSUserManager;
import com.valrofen.android.managers.utils.Helper;
import com.valrofen.android.ui.controls.EMPEditText;
import com.valrofen.android.ui.controls.EMPFontButton;
import com.valrofen.android.ui.controls.EMPTextView;
import com.valrofen.android.ui.favorites.EMPFavoriteInfo;
import com.valrofen.android.ui.util.AlertDialogFragment;
import com.facebook.Session;
import com.facebook.SessionState;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class EMPLoginActivity extends EMPBaseActivity implements
		View.OnClickListener {
	/**
	 * Extra key used both on the incoming intent and on the result intent, so the favorite the
	 * caller was trying to add survives the round trip through sign-in.
	 */
	public static final String KEY_FAVORITE_INFO = "FAVORITE_INFO";
	private static String TAG = EMPLoginActivity.class.getSimpleName();
	private EMPFontButton mLoginBtn;
	private EMPFontButton mRegisterBtn;
	private EMPEditText username;
	private EMPEditText password;
	private EMPEditText email;
	private EMPTextView mForgotUsernameView;
	private EMPTextView mForgotPasswordView;
	private EMPFontButton mFbLoginButton;
	private LinearLayout mButtonLayout;
	/**
	 * When true, statusCallback ignores an opened Facebook session; onActivityResult sets it
	 * whenever the result is not OK or permissions are missing, and onClick and the retry dialog
	 * clear it before a new attempt.
	 */
	private boolean mIgnore;
	/**
	 * Null when started through startActivity(Context), since only getIntent adds this extra;
	 * executeLoginTasks copies it into the result only when present.
	 */
	private EMPFavoriteInfo mFavoriteInfo;
	private FrameLayout mForgotUsernameLayout;
	private FrameLayout mForgotPasswordLayout;

	// *****
	// starts the login activity from another context
	// *****
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, EMPLoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Builds an intent carrying the favorite to resume after sign-in; the favorite comes back in
	 * the RESULT_OK data only if the caller starts this intent for a result.
	 */
	public static Intent getIntent(Context context, EMPFavoriteInfo favorite) {
		Intent intent = new Intent(context.getApplicationContext(),
				EMPLoginActivity.class);
		intent.putExtra(KEY_FAVORITE_INFO, favorite);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RennozoLog.d(TAG, "onCreate", "entering");
		getEMPApplication().getTracker().logPage(this, "Login: Appeared");

		setContentView(R.layout.emp_login_layout);
		// This is the Activity's own no-argument getIntent, not the static overload above; the
		// cast yields null when the extra is absent.
		mFavoriteInfo = (EMPFavoriteInfo) getIntent().getSerializableExtra(
				KEY_FAVORITE_INFO);
		mLoginBtn = (EMPFontButton) findViewById(R.id.loginBtnSignIn);
		mRegisterBtn = (EMPFontButton) findViewById(R.id.loginBtnRegister);
		username = (EMPEditText) findViewById(R.id.username);
		password = (EMPEditText) findViewById(R.id.password);
		mForgotUsernameView = (EMPTextView) findViewById(R.id.forgotUsername);
		mForgotPasswordView = (EMPTextView) findViewById(R.id.forgotPassword);
		mForgotUsernameLayout = (FrameLayout) findViewById(R.id.forgotUsernameLayout);
		mForgotPasswordLayout = (FrameLayout) findViewById(R.id.forgotPasswordLayout);
		email = (EMPEditText) findViewById(R.id.email);
		mFbLoginButton = (EMPFontButton) findViewById(R.id.fbloginBtn);
		mFbLoginButton
				.setBackgroundResource(R.drawable.emp_background_fb_sign_in_btn);
		mFbLoginButton.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mForgotUsernameLayout.setOnClickListener(this);
		mForgotPasswordLayout.setOnClickListener(this);
		// Password starts in sign-in mode, so its keyboard action submits a login; register mode
		// removes this listener and onBackPressed puts it back.
		password.setOnEditorActionListener(mSignInActionListener);
		email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent keyEvent) {
				boolean handled = false;
				// A null event means a soft-keyboard action; for a hardware Enter, acting only on
				// ACTION_DOWN keeps the matching key-up from submitting a second time.
				if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					startRegisterLogin(findViewById(R.id.loginBtnRegister));
					handled = true;
				}
				return handled;
			}
		});
		mButtonLayout = (LinearLayout) findViewById(R.id.loginButtonLayout);
		LayoutTransition transition = mButtonLayout.getLayoutTransition();
		// animate size/position changes of the button row (API 16+)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			transition.enableTransitionType(LayoutTransition.CHANGING);
		}
		RennozoLog.d(TAG, "onCreate", "setButtonState");
		setButtonsState(true);
	}

	/**
	 * The first call only switches to register mode; registration is posted on a later call made
	 * while the email field is visible.
	 */
	public void startRegisterLogin(View view) {
		getEMPApplication().getTracker().logEvent(this,
				"Register Button Submit: Pressed");
		// Hiding the sign-in button with INVISIBLE keeps its slot, so shifting the whole row right
		// by that button's x position slides the remaining buttons over; onBackPressed undoes both
		// with a translation of 0.
		if (email.getVisibility() != View.VISIBLE) {
			email.setVisibility(View.VISIBLE);
			// With the email field now present, the password key becomes Next and no longer
			// submits a login.
			password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			password.setOnEditorActionListener(null);
			mFbLoginButton.setText(R.string.fb_register);
			View signInBtn = findViewById(R.id.loginBtnSignIn);
			signInBtn.setVisibility(View.INVISIBLE);
			float xMove = signInBtn.getX();
			mButtonLayout.animate().translationX(xMove);
			// Re-enables what onClick disabled, since nothing was sent.
			setButtonsState(true);
		} else {
			// Disables again for the email-listener path, which does not pass through onClick;
			// each validation failure below re-enables before returning.
			setButtonsState(false);
			if (email.getText().length() == 0
					|| username.getText().length() == 0
					|| password.getText().length() == 0) {
				Toast.makeText(this, "Please fill in all fields",
						Toast.LENGTH_SHORT).show();
				setButtonsState(true);
				return;
			} else if (!Helper.isValidEmail(email.getText())) {
				Toast.makeText(this, "Email address is invalid",
						Toast.LENGTH_SHORT).show();
				setButtonsState(true);
				return;
			}

			showActivityProgress(true);

			// The success handler hops to the UI thread and then signs in with the same username
			// and password, so a new account lands in the normal login flow.
			getEMPApplication()
					.getUserManager()
					.postUserReg(this, email.getText().toString(),
							username.getText().toString(),
							password.getText().toString(),
							new EMSHttpManager.PassListener<String>() {
								@Override
								public void onSuccess(String data, String etag,
										int code) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											getEMPApplication()
													.getTracker()
													.logEvent(
															getApplicationContext(),
															"Register: Registered");
											startUserLogin(view);
											showActivityProgress(false);
										}
									});
								}

								@Override
								public void onFailure(Exception ex,
										VolleyError volleyError) {
									showActivityProgress(false);
									getEMPApplication()
											.getTracker()
											.logEvent(
													getApplicationContext(),
													"Login: Registration Failure");
									// A Volley error takes precedence over the plain exception. A
									// 400 response becomes InvalidRegisterInfo; any other status,
									// and a failure with no response at all, goes through the
									// generic Volley conversion, so a 409 for example reaches
									// convertVolleyErrorToRennozo.
									if (volleyError != null) {
										EMSErrorType type;
										if (volleyError.networkResponse != null) {
											if (volleyError.networkResponse.statusCode == 400) {
												RennozoLog.d(TAG,
														"startRegisterLogin (400)",
														"Invalid email, username or password");
												type = EMSErrorType.InvalidRegisterInfo;
											} else {
												type = EMSHttpManager
														.convertVolleyErrorToRennozo(volleyError);
											}
										} else {
											type = EMSHttpManager
													.convertVolleyErrorToRennozo(volleyError);
										}
										// The chosen type's code and the raw network response,
										// which is null in the no-response branch, are turned into
										// the exception handed to handleException.
										RennozoException exOverride = getEMPApplication()
												.getErrorManager()
												.createException(type.getCode(),
														volleyError.networkResponse);
										handleException(exOverride);
									} else if (ex != null) {
										handleException(ex);
									}
									// Runs after either error branch, and also when both arguments
									// are null, so the controls always come back after a failed
									// registration.
									setButtonsState(true);
								}
							});

		}
	}

	/**
	 * Requires only non-empty username and password and ignores the email field, so it serves both
	 * the sign-in button and the end of a successful registration.
	 */
	public void startUserLogin(View view) {
		getEMPApplication().getTracker().logEvent(this,
				"Login Submit Button: Pressed");
		RennozoLog.d(TAG, "startUserLogin", "entering");
		if (username.getText().length() > 0 && password.getText().length() > 0) {

			showActivityProgress(true);

			RennozoLog.d(TAG, "startUserLogin", "postUserLogin");
			getEMPApplication().getUserManager().postUserLogin(
					username.getText().toString(),
					password.getText().toString(),
					new EMSHttpManager.Listener<EMSLogin>() {

						@Override
						public void onSuccess(EMSLogin data, String etag,
								int code) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									RennozoLog.d(TAG, "startUserLogin",
											"postUserLogin");
									// The credentials are read from the still-filled fields;
									// executeLoginTasks later reads the username back from the
									// store manager for registration tracking.
									getStoreManager().setUsername(
											username.getText().toString());
									getStoreManager().setPassword(
											password.getText().toString());
									Toast.makeText(EMPLoginActivity.this,
											"Signed in", Toast.LENGTH_LONG)
											.show();
									executeLoginTasks();
								}
							});
						}

						@Override
						public void onNotModified() {
						}

						@Override
						public void onFailure(RennozoException ex) {
							showActivityProgress(false);
							RennozoLog.d(TAG, "startUserLogin", "onFailure");
							getEMPApplication()
									.getTracker()
									.logEvent(getApplicationContext(),
											"Login: Failed");
							// Re-enables the controls before surfacing the error so the user can
							// retry.
							setButtonsState(true);
							handleException(ex);
						}
					});
		} else {
			Toast.makeText(this, "Please enter your username and password",
					Toast.LENGTH_SHORT).show();
			setButtonsState(true);
		}
	}

	/**
	 * Attached to the password field only in sign-in mode, so the keyboard action there submits a
	 * login as if the sign-in button were tapped.
	 */
	private TextView.OnEditorActionListener mSignInActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId,
				KeyEvent keyEvent) {
			boolean handled = false;
			if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				startUserLogin(mLoginBtn);
				handled = true;
			}
			return handled;
		}
	};

	/**
	 * Shared end of every successful sign-in. Cached customer data is cleared before the events
	 * are posted, so any listener reading the current user after LoginEvent or UpdateBagCountEvent
	 * finds it cleared rather than still holding the previous account.
	 */
	private void executeLoginTasks() {
		showActivityProgress(false);
		getEMPApplication().getTracker().logEvent(getApplicationContext(),
				"Login: Logged In");
		if (getMenuFragment() != null) {
			getMenuFragment().setUserLogin(true);
		}
		preLoadFavorites();
		// reset cached customer data so information can be pulled from new
		// user's account
		EMPApplication.getInstance().getStoreManager().setCurrentUser(null);
		// give sailthru new user to reflect user is logged in
		EMPApplication.getInstance().registerSailthru();
		Map<Object, Object> regData = new HashMap<>();
		regData.put("userName", getStoreManager().getUsername());
		getEMPApplication().getTracker().logRegistration(this, regData);
		EventBus.getDefault().post(new LoginEvent());
		// update current shopping bag count
		EventBus.getDefault().post(new UpdateBagCountEvent());

		// The result always carries RESULT_OK; the favorite extra is present only when one came
		// in.
		Intent returnIntent = new Intent();
		//pass back our favorite data if it exists so UI can continue to add a favorite
		if (mFavoriteInfo != null) {
			returnIntent.putExtra(KEY_FAVORITE_INFO, mFavoriteInfo);
		}
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Receives the Facebook session state changes for the session opened in onClick.
	 */
	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			RennozoLog.d(TAG, "Session.StatusCallback", "entering");
			// A missing session or state is not recoverable here: the non-cancelable dialog's only
			// button finishes the activity.
			if (session == null || state == null) {
				RennozoLog.d(TAG, "Session.StatusCallback", "session is null");
				AlertDialogFragment dialogError = AlertDialogFragment
						.newInstance(R.string.error_2010_title,
								R.string.error_2010_description,
								R.string.dialog_positive);
				dialogError.setCancelable(false);
				dialogError
						.setPositiveListener(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				setButtonsState(true);
				dialogError.show(getSupportFragmentManager(), "dialog");
				return;
			}

			RennozoLog.d(TAG, "Session.StatusCallback",
					"Facebook session callback - State: " + state.toString());
			//facebook login button pressed - open session created and we need to make sure user actually logged into the application
			if (state.isOpened() && !mIgnore) {
				if (EMSUserManager.hasRequiredPermissions()) {
					getEMPApplication().getTracker().logEvent(
							EMPLoginActivity.this,
							"Login: Facebook Logged In");
					facebookLogin(session, session.getState());
				}
				return;
			} else if (state.isClosed()) {
				RennozoLog.d(TAG, "Session.StatusCallback",
						"Facebook session closed: Logged out ");
				setButtonsState(true);
			}
		}
	};

	/**
	 * Posts the open session to the user manager for login validation; the state argument is used
	 * only in the log message.
	 */
	private void facebookLogin(final Session session, SessionState state) {
		RennozoLog.d(TAG, "facebookLogin",
				"Facebook session callback - postFacebookToken: "
						+ state.toString());
		// send facebook token for login validation
		getEMPApplication().getUserManager().postFacebookToken(
				EMPLoginActivity.this, session,
				new EMSHttpManager.Listener<EMSLogin>() {

					@Override
					public void onSuccess(EMSLogin data, String etag,
							int code) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								RennozoLog.d(TAG, "facebookLogin",
										"Facebook session callback - postFacebookToken - onSuccess: ");
								Toast.makeText(EMPLoginActivity.this,
										"Signed in with Facebook",
										Toast.LENGTH_LONG).show();
								executeLoginTasks();
							}
						});
					}

					@Override
					public void onNotModified() {
					}

					@Override
					public void onFailure(RennozoException ex) {
						RennozoLog.d(TAG, "facebookLogin",
								"Facebook session callback - postFacebookToken - onFailure: ");
						setButtonsState(true);
						// close the session after a failed login
						session.close();
						handleException(ex);
					}
				});
	}

	/**
	 * Toggles the sign-in, register and Facebook buttons and both forgot-link text views together,
	 * so they never get out of step.
	 */
	private void setButtonsState(boolean state) {
		mFbLoginButton.setEnabled(state);
		mLoginBtn.setEnabled(state);
		mRegisterBtn.setEnabled(state);
		mForgotUsernameView.setEnabled(state);
		mForgotPasswordView.setEnabled(state);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.fbloginBtn:
			EMPApplication
					.getInstance()
					.getTracker()
					.logEvent(getApplicationContext(),
							"Register: Facebook Button Pressed");
			setButtonsState(false);
			// Clears any ignore left by an earlier refused permission request so this new
			// session's open state is acted on.
			mIgnore = false;
			RennozoLog.d(TAG, "onClick", "openActiveSession ");
			Session.openActiveSession(EMPLoginActivity.this, true,
					EMSUserManager.FACEBOOK_PERMISSIONS, statusCallback);
			break;
		case R.id.loginBtnSignIn:
			EMPApplication.getInstance().getTracker()
					.logEvent(getApplicationContext(), "Login Submit Button: Pressed");
			setButtonsState(false);
			startUserLogin(v);
			break;
		case R.id.loginBtnRegister:
			EMPApplication.getInstance().getTracker()
					.logEvent(getApplicationContext(), "Register Button Submit: Pressed");
			setButtonsState(false);
			startRegisterLogin(v);
			break;
		case R.id.forgotUsername:
		// The text view and its enclosing layout open the same page; the two links differ only in
		// the sender query value, and NO_HISTORY keeps the opened page out of the back stack once
		// left.
		case R.id.forgotUsernameLayout:
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://store.example/forgotpassword?sender=username"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.forgotPassword:
		case R.id.forgotPasswordLayout:
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://store.example/forgotpassword?sender=password"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		RennozoLog.d(TAG, "onResume", "entered");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The active session must see the result first, since the Facebook SDK completes its
		// sign-in through it and then calls statusCallback.
		super.onActivityResult(requestCode, resultCode, data);
		RennozoLog.d(TAG, "onActivityResult", "getActiveSession");
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		// nothing to do when the user accepted and the permissions are present
		if (resultCode == RESULT_OK && EMSUserManager.hasRequiredPermissions()) {
			return;
		}
		// From here on the result is not OK or lacks permissions, so opened-session callbacks are
		// ignored until the user retries. A result code other than OK or CANCELED sets the flag
		// without showing any dialog.
		mIgnore = true;
		RennozoLog.d(TAG, "onActivityResult", "no hasRequiredPermissions");
		if (resultCode == RESULT_OK) {
			RennozoLog.d(TAG, "onActivityResult",
					"no hasRequiredPermissions - show dialog");
			AlertDialogFragment dialogError = AlertDialogFragment.newInstance(
					R.string.error_2015_title, R.string.error_2015_description,
					R.string.dialog_retry, R.string.dialog_negative);
			dialogError.setCancelable(false);
			dialogError
					.setPositiveListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setButtonsState(true);
							// Retry asks for the permissions again only on a session that is still
							// open, clearing mIgnore first so the resulting open callback proceeds
							// to facebookLogin.
							Session session = Session.getActiveSession();
							if (session != null
									&& session.getState().isOpened()) {
								if (!EMSUserManager.hasRequiredPermissions()) {
									mIgnore = false;
									Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
											EMPLoginActivity.this,
											EMSUserManager.FACEBOOK_PERMISSIONS);
									session.requestNewReadPermissions(newPermissionsRequest);
								}
							}
						}
					});
			dialogError
					.setNegativeListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setButtonsState(true);
						}
					});
			dialogError.show(getSupportFragmentManager(), "dialog");
		} else if (resultCode == RESULT_CANCELED) {
			RennozoLog.d(TAG, "onActivityResult",
					"no hasRequiredPermissions - RESULT_CANCELED");
			AlertDialogFragment dialogError = AlertDialogFragment.newInstance(
					R.string.error_2013_title, R.string.error_2013_description,
					R.string.dialog_positive);
			dialogError.setCancelable(false);
			dialogError
					.setPositiveListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setButtonsState(true);
						}
					});
			dialogError.show(getSupportFragmentManager(), "dialog");
		}
	}


	/**
	 * In register mode back returns to sign-in mode instead of leaving, reversing each change
	 * startRegisterLogin made; only in sign-in mode does back close the screen.
	 */
	@Override
	public void onBackPressed() {
		getEMPApplication().getTracker().logEvent(this, "Login: Back Button Pressed");
		RennozoLog.d(TAG, "onBackPressed", "entered");
		if (email.getVisibility() == View.VISIBLE) {
			// GONE, unlike the INVISIBLE used for the sign-in button, removes the email field's
			// space from the layout again.
			email.setVisibility(View.GONE);
			password.setImeOptions(EditorInfo.IME_ACTION_SEND);
			password.setOnEditorActionListener(mSignInActionListener);
			mFbLoginButton.setText(R.string.fb_sign_in);
			View signInBtn = findViewById(R.id.loginBtnSignIn);
			signInBtn.setVisibility(View.VISIBLE);
			float xMove = 0.0f;
			mButtonLayout.animate().translationX(xMove);
			return;
		}
		super.onBackPressed();
	}

}
