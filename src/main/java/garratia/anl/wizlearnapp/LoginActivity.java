/*
 * Signs a user in through two requests chained by async callbacks. A click with both fields filled
 * first looks up the school instance for the account name, and the reply's first field becomes
 * schoolId. That id is then sent, along with an encrypted sign-in string, to the authentication
 * URL. If the reply starts with "true", its puid is decrypted and stored in preferences with the
 * role and school before the menu opens; any other reply shows an alert. The login button is
 * swapped for a spinner while the requests run.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import garratia.anl.Utility.Authentication;
import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class LoginActivity extends Activity {

	/**
	 * One key serves both to encrypt the sign-in string and to decrypt the returned puid.
	 */
	private static final String AES_ENC_DEC_KEY = "YOUR_AES_KEY";

	private EditText accountEditText;
	private EditText passwordEditText;

	private Button loginButton;
	private ProgressBar loginBtnProgressBar;
	/**
	 * Set by the instance lookup and read later by storeUserInfo, so it only holds a value after a
	 * successful lookup.
	 */
	private String schoolId=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);

		// check network connection
		if (!Utils.hasNetwork(this)) {
			Toast.makeText(this, "Sorry, no network connection !", Toast.LENGTH_LONG).show();
		} else {
			initViews();
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both fields must be non-empty; a field holding only whitespace still passes
					// this check.
					if (!accountEditText.getText().toString().equals("") && !passwordEditText.getText().toString().equals("")) {
						requestInstance();
						loginButton.setVisibility(View.GONE);
						loginBtnProgressBar.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(LoginActivity.this, "Your account and password cannot be empty", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	public void initViews() {
		loginButton = (Button) findViewById(R.id.login_button);
		accountEditText = (EditText) findViewById(R.id.login_account_edit);
		passwordEditText = (EditText) findViewById(R.id.login_password_edit);
		loginBtnProgressBar = (ProgressBar) findViewById(R.id.login_btn_progressbar);
		loginBtnProgressBar.setVisibility(View.GONE);
	}

	private void requestInstance() {
		if (!Utils.hasNetwork(this)) {
			Toast.makeText(this, "No network connection !", Toast.LENGTH_LONG).show();
			return;
		}

		String rawInstance = accountEditText.getText().toString();

		// Account text that Utils.isBlank rejects stops here, before any request is made.
		if (Utils.isBlank(rawInstance))
			return;
		//get the school instance for this user
		String url = DataManager.getSchoolInstanceUrl(accountEditText.getText().toString());
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				ArrayList<String> results = DataManager.parseXML_LoginReply(response);
				// The first parsed field must be non-blank; it becomes the school id passed on to
				// requestLogin.
				if (!Utils.isBlank(results.get(0))) {
					 schoolId=results.get(0);
					requestLogin(schoolId);
				} else {
					Toast.makeText(LoginActivity.this, "Server return error", Toast.LENGTH_LONG).show();
					loginBtnProgressBar.setVisibility(View.GONE);
					loginButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Throwable throwable, String error) {
				super.onFailure(throwable, error);
				Toast.makeText(LoginActivity.this, "Login error\uff1a " + throwable.toString(), Toast.LENGTH_LONG).show();
				loginBtnProgressBar.setVisibility(View.GONE);
				loginButton.setVisibility(View.VISIBLE);
			}
		});
	}

	public void requestLogin(String instance) {
		// Builds "userid=<today as YYYYMMDD>|<account>&password=<password>" and URL-encodes only
		// the password. For example, the password "a b&c" becomes "a+b%26c", so it cannot break
		// the parameter split.
		String preEncryptionString = "";
		try {
			preEncryptionString = "userid=" + Utils.getYYYYMMDD() + "|" + accountEditText.getText().toString() + "&password="
					+ URLEncoder.encode(passwordEditText.getText().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// If encryption throws, cipherText stays null and is passed to the URL builder unchanged.
		String cipherText = null;
		Authentication authentication = new Authentication();
		try {
			cipherText = authentication.Encrypt(preEncryptionString, AES_ENC_DEC_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}

		AsyncHttpClient client = new AsyncHttpClient();

		String loginUrl = DataManager.getURL_AuthenticateAESAndroid(this, cipherText, instance);
		client.get(loginUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				ArrayList<String> parsingXmlResult = DataManager.parseXML_LoginReply(response);
				validateLogin(parsingXmlResult);
			}

			@Override
			public void onFailure(Throwable throwable, String error) {
				super.onFailure(throwable, error);
				Toast.makeText(LoginActivity.this, "Login error\uff1a " + throwable.toString(), Toast.LENGTH_LONG).show();
				loginBtnProgressBar.setVisibility(View.GONE);
				loginButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * validate user's account and password
	 */
	public void validateLogin(ArrayList<String> arr_reply) {
		// A null or empty reply is reported as bad data. A first field of "true", ignoring case,
		// means success, and fields 1 to 3 carry the encrypted puid, the role and the school type.
		// A first field of "ErrorCode 3" maps to a credentials message, and any other first field
		// is shown as the message itself.
		if (arr_reply == null || arr_reply.size() == 0) {
			displayAlert("Error", "Return incorrect data.");
		} else {
			if (arr_reply.get(0).equalsIgnoreCase("true")) {
				storeUserInfo(arr_reply.get(1), arr_reply.get(2), arr_reply.get(3));
				goToMenu();
			} else if (arr_reply.get(0).equalsIgnoreCase("ErrorCode 3")) {
				displayAlert("Error", "Invalid credentials. Please enter a valid userid and password.");
			} else {
				displayAlert("Error", arr_reply.get(0));
			}
		}
		// This runs for every branch, including success, so the button is visible again even as
		// the menu opens.
		loginBtnProgressBar.setVisibility(View.GONE);
		loginButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Launch the main page
	 */
	public void goToMenu() {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, MenuActivity.class);
		startActivity(intent);
		// Finishing removes the login screen, so back from the menu does not return to it.
		finish();
	}

	/**
	 * Display prompt information
	 */
	public void displayAlert(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(message);

		// The Ok button only dismisses the dialog.
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	private void storeUserInfo(String puid, String role, String schoolType) {
		// The puid arrives encrypted and is decrypted with the same key before it is stored. A
		// decryption error stores null, which LoadingActivity treats as not signed in.
		Authentication authentic = new Authentication();
		String decryptedPuid = null;
		try {
			decryptedPuid = authentic.Decrypt(puid, AES_ENC_DEC_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SharedPreferences user = getSharedPreferences("wizlearn_preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putString("name", accountEditText.getText().toString());
		// the password is only sent at sign-in, never kept on the device
		editor.remove("password");
		editor.putString("puid", decryptedPuid);
		editor.putString("role",role);
		editor.putString("school_id", schoolId);
		editor.putString("school_path", "Garratia");
		editor.putString("school", "Garratia");
		// commit writes synchronously, so the values are saved before goToMenu starts the menu.
		editor.commit();
	}

}
