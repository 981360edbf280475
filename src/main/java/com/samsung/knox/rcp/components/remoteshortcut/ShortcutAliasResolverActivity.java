/*
 * Launched through an alias component with a data URI, it resolves the alias to a real package,
 * class and persona and starts that activity in the persona. A URI id of 0 looks up the alias
 * class name in ActivityMap; any other id looks it up in SpecialActivityMap. A locked persona is
 * handed to the container agent's TransparentActivity with launchPkg and launchActivity; otherwise
 * a "launchIntent" Command goes to RCPManager, passing through showDialogForAppLaunch for packages
 * in PersonaManager.chinaStorePackages. Every path calls finish(), directly or from the dialog.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Command;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.os.UserHandle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.samsung.knox.rcp.components.R;
import com.samsung.knox.rcp.components.util.CscParser;

import java.util.Arrays;

public class ShortcutAliasResolverActivity extends Activity {
	private RCPManager mBridge = null;
	private String TAG = "ShortcutAliasResolverActivity";
	private int personaId;
	private PersonaManager mPM = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen with no title, since the activity shows at most a dialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent receivedIntent = getIntent();
		if (receivedIntent != null && receivedIntent.getData()!= null) {
			ActivityMapInfo activityInfo = null;
			Intent launchShortcutIntent = new Intent();

			// retrieving the activity from the componentname, which is a
			// dummy Activity and fetching its Real activity values.
			String dummyAliasActivity = receivedIntent.getComponent()
					.getClassName();
			Log.d(TAG, "full dummy activity " + dummyAliasActivity);
			// The last path segment of the URI is parsed as the numeric id.
			long Id = ContentUris.parseId(receivedIntent.getData());
			Log.d(TAG, "Id in the Activity " + Id);
			mPM = (PersonaManager) getSystemService("persona");
			mBridge = (RCPManager) getApplicationContext().getSystemService("rcp");
			if(dummyAliasActivity!= null)
            {
				// Keeps the simple name, e.g. "a.b.Activity3" gives "Activity3"; a name without a
				// dot is kept whole.
				dummyAliasActivity = dummyAliasActivity.substring(dummyAliasActivity.lastIndexOf(".") + 1);
				Log.d(TAG, "dummy activity" + dummyAliasActivity);
				if (Id == 0) {
				activityInfo = ActivityMap.getInstance(getApplicationContext()).getRealActivity(dummyAliasActivity);
				} 
				else
				{
				 activityInfo = SpecialActivityMap.getInstance(getApplicationContext()).getRealActivity(Id); 
				}
            }
			Command command = new Command();
			if (activityInfo!= null) {
				Log.d(TAG, " activityinfo personaID " + activityInfo.getPersonaId() + " activityinfo packageName "
						+ activityInfo.getPackageName() + " activityinfo classname " + activityInfo.getClassName());
				personaId = activityInfo.getPersonaId();
				// Hand-off happens only when the persona is LOCKED and not ADMIN_LOCKED; a null
				// mPM, an admin-locked or an unlocked persona takes the direct-launch branch.
				if ((mPM != null) && (mPM.getStateManager(personaId).inState(PersonaState.ADMIN_LOCKED)) == false
						&& (mPM.getStateManager(personaId).inState(PersonaState.LOCKED))) {
					Log.d(TAG, " persona is not active  ");

					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.sec.knox.containeragent2",
							"com.sec.knox.containeragent2.ui.lwc.TransparentActivity"));
					intent.setAction("android.intent.action.MAIN");
					intent.putExtra("launchPkg", activityInfo.getPackageName());
					intent.putExtra("launchActivity", activityInfo.getClassName());
					// Started as the persona's user so the agent activity runs in that persona.
					startActivityAsUser(intent, new UserHandle(personaId));
					finish();
				} else {

					Log.d(TAG, " persona is active  ");
					launchShortcutIntent.setClassName(activityInfo.getPackageName(), activityInfo.getClassName());
					launchShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchShortcutIntent.setAction("android.intent.action.MAIN");
					launchShortcutIntent.addCategory("android.intent.category.LAUNCHER");
					// The Command carries persona, package and launch intent, and the bridge
					// executes it for that persona.
					command.personaId = personaId;
					command.packageToLaunch = activityInfo.getPackageName();
					command.intent = launchShortcutIntent;
					command.type = "launchIntent";

					// show alert dialog for China store packages.
					if (Arrays.asList(PersonaManager.chinaStorePackages).contains(activityInfo.getPackageName())) {
						showDialogForAppLaunch(command);
					} else {
						mBridge.executeCommandForPersona(command);
						finish();
					}
				}
			} else {
				Log.d(TAG, " activity info is nulll");
				finish();
			}

		} else {
			Log.d(TAG, " Intent is null ");
			finish();
		}
	}

	private boolean isMyKnox(PersonaManager mPM, int mCurrentUserId) {
		// Returns true only when a changed container name exists for the user; a null mPM also
		// gives false.
		boolean isMyKnox = false;
		if (mPM != null) {
			String myKnoxName = mPM.getKnoxNameChangedAsUser(mCurrentUserId);
			if (myKnoxName != null)
				isMyKnox = true;
			else
				isMyKnox = false;
		}
		return isMyKnox;
	}

	private String getCountryCodeFromCSC() {
		// Returns "" when the parser is missing, not loaded, or has no value, so callers can call
		// equals without a null check.
		String country_code = "";
		CscParser cscParser = CscParser.getCustomerInstance();
		if (cscParser != null && cscParser.isLoaded())
			country_code = cscParser.get("GeneralInfo.Country");
		else
			Log.d(TAG, "CscParser is null or no customer.xml");

		if (country_code == null)
			country_code = "";

		return country_code;
	}

	// alert dialog shown before launching a China store app.
	private void createAlertDialog(Command command) {

		String mKnoxName = null;
		// The message uses the persona's changed name, or the app_name_b2c string when there is
		// none.
		String newPersonaName = mPM.getKnoxNameChangedAsUser(personaId);
		if (newPersonaName != null) {
			mKnoxName = newPersonaName;
		} else {
			mKnoxName = getString(R.string.app_name_b2c);
		}

		final AlertDialog mDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light)).create();

		mDialog.setTitle(getString(R.string.alert_dialog_title));
		mDialog.setMessage(getString(R.string.alert_dialog_message, mKnoxName));

		View view = getLayoutInflater().inflate(R.layout.checkbox_view, null);
		mDialog.setView(view);
		final CheckBox doNotShowAgain = view.findViewById(R.id.dont_show_again);

		mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_dialog_btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The checkbox state is stored as a persona attribute before launching;
						// showDialogForAppLaunch reads it on the next launch.
						mPM.getStateManager(personaId).setAttribute(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN,
								doNotShowAgain.isChecked());
						mBridge.executeCommandForPersona(command);
						finish();
					}
				});
		// Dismissing the dialog without pressing OK finishes the activity without launching.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		mDialog.show();
	}

	private void showDialogForAppLaunch(Command command) {
		// Launch directly unless isMyKnox is true or the persona is a secure folder.
		if ((!isMyKnox(mPM, personaId)) && (mPM.getPersonaInfo(personaId).isSecureFolder == false)) {
			mBridge.executeCommandForPersona(command);
			finish();
		} else {
			String cscCountryCode = getCountryCodeFromCSC();

			// The dialog appears only for these three country spellings and only while
			// ALERT_DO_NOT_SHOW_AGAIN is unset; otherwise the command runs at once.
			if ((cscCountryCode.equals("China")) || (cscCountryCode.equals("CHINA"))
					|| (cscCountryCode.equals("CHN"))) {
				boolean doNotShowAgain = mPM.getStateManager(personaId)
						.isAttribute(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN);
				if (!doNotShowAgain) {
					createAlertDialog(command);
				} else {
					mBridge.executeCommandForPersona(command);
					finish();
				}
			} else {
				mBridge.executeCommandForPersona(command);
				finish();
			}
		}
	}
}
