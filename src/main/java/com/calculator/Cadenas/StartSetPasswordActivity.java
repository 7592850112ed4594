/*
 * Runs a two-step password setup screen. The first panel takes a new password and its repeat. When
 * both match, that panel fades out and a second panel for a security question and answer fades in.
 * Save then writes the question, answer and password to the default shared preferences, returns
 * the password to the caller and closes the screen. The typeface in Utils.tf is loaded here only
 * if it is not yet set.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;

public class StartSetPasswordActivity extends Activity
{

	/**
	 * newP holds the password of the last Create click that passed its checks, rptP the repeat
	 * read on the last Create click. Save writes newP, so it relies on Create having revealed the
	 * second panel.
	 */
	String newP, rptP;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, or every lookup below returns null.
		setContentView(R.layout.activity_start);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is shared by both listeners, and only Save commits it.
		final SharedPreferences.Editor edit = prefs.edit();

		final EditText newPwd = (EditText) findViewById(R.id.new_pwd);
		final EditText rptPwd = (EditText) findViewById(R.id.repeat_pwd);
		final EditText et_que = (EditText) findViewById(R.id.et_que);
		final EditText et_ans = (EditText) findViewById(R.id.et_ans);

		final LinearLayout llOp1 = (LinearLayout) findViewById(R.id.llOp1);
		final LinearLayout llOp2 = (LinearLayout) findViewById(R.id.llOp2);

		final Button btnCreate = (Button) findViewById(R.id.create_btn);

		// The shared typeface is created only when it is still null, so later openings reuse the
		// same instance.
		if (Utils.tf == null)
		{
			Utils.tf = Typeface.createFromAsset(getAssets(), "tf.ttf");

		}

		btnCreate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String typed = newPwd.getText().toString();
				rptP = rptPwd.getText().toString();

				// The checks run in order and only the first failure shows a toast. For example,
				// "abc" with repeat "abd" passes both length checks and fails the equality check.
				// Nothing is trimmed here, so a single space counts as a password.
				if (typed.length() < 1)
				{
					showToast("Please Enter New Password");
				}
				else if (rptP.length() < 1)
				{
					showToast("Please reEnter Password");
				}
				else if (!rptP.equals(typed))
				{
					showToast("Please reEnter Correct Password");
				}
				else
				{
					// newP is assigned only after every check passes, so a failed click keeps any
					// earlier accepted value.
					newP = typed;
					final Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.fade_out);
					final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.fade_in);
					// The panels are swapped in onAnimationEnd, so the first panel stays visible
					// for the whole fade-out before the second fades in.
					fadeOut.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							llOp1.setVisibility(View.GONE);
							llOp2.setVisibility(View.VISIBLE);
							llOp2.startAnimation(fadeIn);
						}
					});

					llOp1.startAnimation(fadeOut);

				}
			}
		});

		Button save = (Button) findViewById(R.id.save_btn);
		save.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				String que = et_que.getText().toString();
				String ans = et_ans.getText().toString();

				// A question or answer made only of whitespace is rejected, but the untrimmed text
				// is what gets stored.
				if (que.trim().length() < 1)
				{
					showToast("Please Enter Question");
				}
				else if (ans.trim().length() < 1)
				{
					showToast("Please Enter Answer");
				}
				else
				{
					edit.putString("seq_question", "" + que);
					edit.putString("seq_answer", "" + ans);
					edit.putString("mpass", "" + newP);
					// commit writes synchronously, so the values are on disk before the result is
					// sent and the screen finishes.
					edit.commit();

					Intent it = new Intent();
					// The caller receives the accepted password under the "pass" extra with
					// RESULT_OK.
					it.putExtra("pass", newP);
					setResult(RESULT_OK, it);
					finish();
				}

			}
		});

		((TextView) findViewById(R.id.textView1)).setTypeface(Utils.tf);
		((TextView) findViewById(R.id.textView2)).setTypeface(Utils.tf);
		((TextView) findViewById(R.id.textView3)).setTypeface(Utils.tf);

		// This font is loaded again on every onCreate. Because it is set on textView1 after
		// Utils.tf, it replaces that earlier typeface.
		final Typeface styleTypeface = Typeface.createFromAsset(getAssets(), "style.otf");
		((TextView) findViewById(R.id.header_text)).setTypeface(styleTypeface);
		((TextView) findViewById(R.id.textView1)).setTypeface(styleTypeface);

		((TextView) findViewById(R.id.tvOption1)).setTypeface(Utils.tf);
		((TextView) findViewById(R.id.tvOption2)).setTypeface(Utils.tf);

		// Utils.tf can still be null here if createFromAsset returned nothing, so the remaining
		// views keep their default font in that case.
		if (Utils.tf != null)
		{
			save.setTypeface(Utils.tf);
			btnCreate.setTypeface(Utils.tf);
			newPwd.setTypeface(Utils.tf);
			rptPwd.setTypeface(Utils.tf);
			et_ans.setTypeface(Utils.tf);
			et_que.setTypeface(Utils.tf);
		}

	}

	private void showToast(String msg)
	{
		Toast.makeText(StartSetPasswordActivity.this, "" + msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume()
	{
		// Sets the enter and exit animations for the transition that is happening as the screen
		// resumes.
		this.overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

}
