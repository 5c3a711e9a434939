/*
 * A splash screen that fades its background in. When the fade ends, it sends the user to the menu
 * if a user id is stored in preferences, or to the login screen otherwise. It then finishes so
 * that back does not return to it.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class LoadingActivity extends Activity {

	private RelativeLayout loadingBg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_layout);

		loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
		loadingBg.setAnimation(setBackgroundAnim());

		// Sets the process-wide http.agent system property, which the platform's URL connections
		// use as their default User-Agent.
		System.setProperty("http.agent", "Wizlearn-Android");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public Animation setBackgroundAnim() {
		// Fades from 20% to full opacity over 2000 ms, and the routing happens only in
		// onAnimationEnd.
		Animation anim = new AlphaAnimation(0.2f, 1.0f);
		anim.setDuration(2000);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				SharedPreferences sp = getSharedPreferences("wizlearn_preference", Context.MODE_PRIVATE);
				String userPUID = sp.getString("puid", null);
				// Any stored puid skips the login screen; the value itself is not checked here.
				if (userPUID != null) {
					// direct go to Menu activity
					Intent myIntent = new Intent();
					myIntent.setClass(LoadingActivity.this, MenuActivity.class);
					startActivity(myIntent);
				} else {
					Intent myIntent = new Intent(LoadingActivity.this, LoginActivity.class);
					startActivity(myIntent);
				}
				finish();
			}
		});
		return anim;
	}

}
