/*
 * Logs in to a remote service with an email and password. fillContent builds the form, prefills it
 * from stored credentials and enables OK only when both fields hold text. onConfirm runs the login
 * in a ThreadPool task, stores or clears the credentials according to the Remember box, and posts
 * the outcome to the UI thread. The close override ignores calls until loggedIn is set, which
 * happens only after a successful login or in onDelete.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.irdb.ControlTower;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

public class LoginDialog extends DialogView {
	private EditText emailField;
	private EditText passwordField;
	/**
	 * Gate for close(): while this is false, close() does nothing.
	 */
	private boolean loggedIn = false;
	private TextView errorView;
	private ControlTower loginService = ControlTower.getInstance();
	private CheckableButton rememberBox;
	
	public LoginDialog(Activity activity, int width, int height) {
		super(activity, width, height, DisplayScaler.scaleValue(360), DisplayScaler.scaleValue(280));
	}
	
	@Override
	public void onConfirm() {
		super.onConfirm();
		
		// The progress indicator stays visible until the UI task either closes the dialog or shows
		// the error.
		getProgress().setVisibility(View.VISIBLE);
		
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				final TaskBase uiTask;
				
				if(loginService.login(emailField.getText().toString(), passwordField.getText().toString())) {
					SharedPreferences.Editor editor = IRControlApplication.getCurrentActivity().getSharedPreferences("ControlTowerCredentials", Context.MODE_PRIVATE).edit();
					
					// If Remember is checked, both fields are stored; if unchecked, every entry in
					// the credentials preference file is cleared.
					if(rememberBox.isChecked()) {
						editor.putString("EMail", emailField.getText().toString());
						editor.putString("Password", passwordField.getText().toString());
					}
					else {
						editor.clear();
						editor.commit();
					}
					
					editor.commit();

					// Set before close() runs on the UI thread, so the gated close goes through.
					loggedIn = true;
					uiTask = new TaskBase() {
						@Override
						public void execute() {
							close();
							onLoggedIn();
						}						
					};
				}
				else {
					uiTask = new TaskBase() {
						@Override
						public void execute() {
							getProgress().setVisibility(View.INVISIBLE);
							errorView.setText("Access declined");
						}						
					};
				}
				
				ThreadPool.executeOnUiThread(uiTask);
			}
		}, "Control Tower Login");
	}
	
	/**
	 * Hook that runs on the UI thread after a successful login has closed the dialog; it is empty
	 * here, for subclasses to override.
	 */
	public void onLoggedIn() {
		
	}
	
	@Override
	public void fillContent(RelativeLayout content, Object context) {
		this.setTitle("Login");
		
		FormBuilder builder = new FormBuilder(content, 3);
		// Three columns; the Remember row puts the error label in the third column, while the
		// other rows keep that column at 1 unit.
		builder.setColumnWidths(new int[]{DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(1)});
		builder.setTopOffset(DisplayScaler.scaleValue(20));
		builder.setStartOffset(DisplayScaler.scaleValue(20));
		builder.addLabel("EMail");
		emailField = builder.addEditText(FormBuilder.FieldType.text);
		builder.newRow();
		builder.addLabel("Password");
		passwordField = builder.addEditText(FormBuilder.FieldType.password);
		builder.newRow();
		builder.setColumnWidths(new int[]{DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(150)});
		builder.addLabel("Remember");
		rememberBox = builder.addCheckBox();
		errorView = builder.addLabel("");
		errorView.setTextColor(Color.RED);
		builder.newRow();
		builder.setColumnWidths(new int[]{DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(1), DisplayScaler.scaleValue(1)});
		final TextView registerTextView = builder.addLabel("");
		SpannableString string;
		string = new SpannableString("Register for Control Tower");
		string.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
		registerTextView.setTextColor(Color.BLACK);
		registerTextView.setText(string);
		registerTextView.setClickable(true);
		// Opens the registration page in a browser through an ACTION_VIEW intent.
		registerTextView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://irdb.globalcache.com/Account/Register" ) );
				LoginDialog.this.getActivity().startActivity( browse );
			}
		});
		
		builder.setOnChangeListener(new FormBuilder.OnChangeListener() {
			@Override
			public void onChange(Validatable field, boolean valid) {
				getOkButton().setEnabled(valid);
			}
		});
		builder.setValidatable(new Validatable() {
			@Override
			public boolean isInputValid() {
				// Every validation pass clears any earlier "Access declined" message.
				errorView.setText("");
				return emailField.length() > 0 && passwordField.length() > 0;
			}
		});
		
		// Prefill the form with remembered credentials
		SharedPreferences preferences = IRControlApplication.getCurrentActivity().getSharedPreferences("ControlTowerCredentials", Context.MODE_PRIVATE);
		String mail = preferences.getString("EMail", null);
		String pass = preferences.getString("Password", null);
		// Prefills only when both values were stored, and ticks Remember so the next login keeps
		// them.
		if(mail != null && pass != null) {
			emailField.setText(mail);
			passwordField.setText(pass);
			rememberBox.setChecked(true);
		}
	}
	
	@Override
	public void onDelete() {
		super.onDelete();
		// Sets the close gate so this dialog can close without a login.
		loggedIn = true;
	}
	
	@Override
	public void close() {
		if(loggedIn)
		{
			super.close();
		}
	}
}
