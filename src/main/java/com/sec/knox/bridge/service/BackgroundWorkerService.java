/*
 * Moves contacts from the current user to another user or container, one raw contact at a time, on
 * the IntentService worker thread. Callers build the request with getMoveContactsToTargetIntent,
 * and onHandleIntent routes it to moveContactsToTarget. That method loads each raw contact and its
 * data rows into the shared request bundle through getContactDataToMove, then sends the bundle
 * with the RCP manager's exchangeData. Only when every raw contact was accepted are the source
 * contacts deleted and a success toast shown; otherwise a failure toast appears. Toasts are posted
 * to the main looper because the work runs off it.
 */
package com.sec.knox.bridge.service;

import android.app.IntentService;
import android.content.Context;
import android.content.CustomCursor;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.samsung.knox.rcp.components.R;
import com.sec.knox.bridge.activity.MoveToKnoxActivity;
import com.sec.knox.bridge.operations.ExchangeContactData;
import com.sec.knox.bridge.util.Log;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 *
 * Background worker service to move contacts to a target container.
 *
 */
public class BackgroundWorkerService extends IntentService {

    private static final String TAG = BackgroundWorkerService.class.getSimpleName();
    /**
     * Bound to the main looper, so toasts posted from the worker thread are shown on the UI
     * thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BackgroundWorkerService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {

        // Other actions are ignored. IntentService handles intents one after another on a single
        // worker thread, so moves never overlap within this service.
        if ("com.sec.knox.bridge.service.ACTION_MOVE_CONTACT_TO_TARGET".equals(aIntent.getAction())) {
            moveContactsToTarget(aIntent);
        }
    }

    public static Intent getMoveContactsToTargetIntent(Bundle aBundle, int aTarget) {

        // The bundle's extras are copied before "target" is set, so any "target" key in the bundle
        // is replaced by aTarget.
        Intent lIntent = new Intent("com.sec.knox.bridge.service.ACTION_MOVE_CONTACT_TO_TARGET");

        if (aBundle != null) {
            lIntent.putExtras(aBundle);
        }

        lIntent.putExtra("target", aTarget);
        return lIntent;
    }

    /**
     * Method to move contacts for target.
     */
    private void moveContactsToTarget(Intent aIntent) {

        // -1 when the intent carries no target.
        int target = aIntent.getIntExtra("target", -1);
        Bundle bundle = aIntent.getExtras();
        long[] contact_ids = bundle.getLongArray("contact_ids");
        Log.d(TAG, "MoveTo Contact " + target + "/" + ExchangeContactData.getListIds(contact_ids));

        Bundle result = null;
        // Selects every raw contact of the given contact ids. One contact can have several raw
        // contacts, so the loop may send more items than contact_ids holds.
        Cursor contact_cur = getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] {
                        RawContacts._ID
                },
                RawContacts.CONTACT_ID + " in (" + ExchangeContactData.getListIds(contact_ids) + ")",
                null, null);
        if (contact_cur == null) {
            Log.d(TAG, "onReceive:MoveTo no raw contacts");
        } else {
            RCPManager rcpManager = (RCPManager) getSystemService("rcp");
            while (contact_cur.moveToNext()) {
                Log.d(TAG, "send raw_contact " + contact_cur.getInt(0));
                result = null;
                try {
                    // Without the RCP service, result stays null and the loop stops at the first
                    // row, which leads to the failure toast.
                    if (rcpManager != null) {
                        getContactDataToMove(bundle, contact_cur);
                        result = rcpManager.exchangeData(this, target, bundle);
                        // A null result gets exactly one more attempt after 5 seconds, with the
                        // data read again first. An interrupt restores the thread's interrupt flag
                        // and leaves result null.
                        if (result == null) {
                            // Retry once after a short delay
                            try {
                                TimeUnit.SECONDS.sleep(5);
                                getContactDataToMove(bundle, contact_cur);
                                result = rcpManager.exchangeData(this, target, bundle);
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The sources are deleted only if every contact got across: stop at the first that did not
                if (result == null || !"true".equals(result.getString("result"))) {
                    break;
                }
            }
            contact_cur.close();
        }

        // Here result belongs to the last raw contact sent. Because the loop breaks at the first
        // failure, a "true" means every one succeeded. An empty or null cursor leaves result null
        // and takes the failure path.
        if (result != null && "true".equals(result.getString("result"))) {
            Log.d(TAG, "MoveToContact success");
            // Deletes by the same contact ids the query used, so the sources go only after every
            // raw contact was accepted.
            getContentResolver().delete(RawContacts.CONTENT_URI,
                    RawContacts.CONTACT_ID + " in (" + ExchangeContactData.getListIds(contact_ids) + ")",
                    null);

            PersonaManager mPm = (PersonaManager) getSystemService("persona");

            String currentLanguage = Locale.getDefault().getLanguage();
            boolean isCurrentLanguageKorean = false;
            // With Korean, the count form is always used, even for a single item.
            if (Locale.KOREAN.getLanguage().equalsIgnoreCase(currentLanguage)) {
                isCurrentLanguageKorean = true;
            }

            String msg = null;
            String strName = "default";
            // From the owner, the toast names the target persona, or "default" if it has no
            // PersonaInfo. The count is contact_ids.length, not the number of raw contacts; for
            // example, 3 ids give the plural string filled with 3 and the name.
            if (UserHandle.myUserId() == UserHandle.USER_OWNER) {
                PersonaInfo pmInfo = mPm.getPersonaInfo(target);
                if (pmInfo != null) {
                    UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
                    UserInfo ui = um.getUserInfo(pmInfo.id);
                    strName = ui.name;
                }

                if (contact_ids.length == 1 && !isCurrentLanguageKorean) {
                    msg = getResources().getString(R.string.IDS_KNOX_TPOP_1_ITEM_MOVED_TO_PS, strName);
                } else {
                    msg = getResources().getString(R.string.IDS_KNOX_TPOP_P1SD_ITEMS_MOVED_TO_P2SS,
                            contact_ids.length, strName);
                }

            } else {
                strName = getResources().getString(R.string.IDS_KNOX_TAB4_PERSONAL_MODE);
                // A move from a secure folder to the owner gets the "removed from secure folder"
                // messages. Any other non-owner move names the personal mode as the destination.
                if (mPm != null && mPm.isSecureFolderId(UserHandle.myUserId()) && target == UserHandle.USER_OWNER) {// from secure folder to
                                                                                                // owner
                    strName = getResources().getString(R.string.secure_folder);
                    if (contact_ids.length == 1 && !isCurrentLanguageKorean) {
                        msg = getResources().getString(R.string.removed_from_secure_folder_msg1, strName);
                    } else {
                        msg = getResources().getString(R.string.removed_from_secure_folder_msg2, contact_ids.length,
                                strName);
                    }
                } else {
                    if (contact_ids.length == 1 && !isCurrentLanguageKorean) {
                        msg = getResources().getString(R.string.IDS_KNOX_TPOP_1_ITEM_MOVED_TO_PS, strName);
                    } else {
                        msg = getResources().getString(R.string.IDS_KNOX_TPOP_P1SD_ITEMS_MOVED_TO_P2SS,
                                contact_ids.length, strName);
                    }
                }
            }

            if (msg != null) {
                Log.d(TAG, msg);
                showToast(msg);
            }
        } else {
            Log.d(TAG, "MoveToContact failed");
            showToast(getResources().getString(R.string.UNDEFINED));
        }

    }

    /**
     * Method to get contact data to move.
     *
     * @param aMoveBundle bundle to move
     * @param aContactCursor contacts cursor
     *
     * @return contact bundle
     */
    private Bundle getContactDataToMove(Bundle aMoveBundle, Cursor aContactCursor) {

        CustomCursor rawContact = null;
        CustomCursor contactData = null;
        rawContact = ExchangeContactData.getRawContacts(BackgroundWorkerService.this,
                ExchangeContactData.CONTACT_RAWCONTACTS_PROJECTION,
                RawContacts._ID + " = "
                        + aContactCursor.getInt(0));

        // Data rows are fetched only when the raw contact was found.
        if (rawContact != null) {
            contactData = ExchangeContactData.getContactData(BackgroundWorkerService.this,
                    ExchangeContactData.CONTACT_DATA_PROJECTION,
                    ContactsContract.Data.RAW_CONTACT_ID + "=" + aContactCursor.getInt(0));
        }

        // A key is removed when its cursor is null, so data left in the reused bundle by a
        // previous raw contact is not sent again. The method returns the same bundle it was given.
        if (rawContact != null) {
            aMoveBundle.putParcelable("rawContact", rawContact);
        } else {
            aMoveBundle.remove("rawContact");
        }

        if (contactData != null) {
            aMoveBundle.putParcelable("contactData", contactData);
        } else {
            aMoveBundle.remove("contactData");
        }

        return aMoveBundle;
    }

    /**
     * showToast - show the toast with a short duration.
     * The toast is posted to a handler on the main looper, so it can be shown from the worker thread.
     */
    private void showToast(final String aMsg) {

        showToast(aMsg, Toast.LENGTH_SHORT);
    }

    /**
     * Method to show toast.
     *
     * @param aMsg String message to display
     * @param aDuration Toast length
     */
    private void showToast(final String aMsg, final int aDuration) {

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {

                // The theme is chosen when the runnable runs: light device-default unless
                // MoveToKnoxActivity.isDarkTheme is set.
                if (!MoveToKnoxActivity.isDarkTheme) {
                    Toast.makeText(new ContextThemeWrapper(BackgroundWorkerService.this,
                            android.R.style.Theme_DeviceDefault_Light), aMsg, aDuration).show();
                } else {
                    Toast.makeText(new ContextThemeWrapper(BackgroundWorkerService.this,
                            android.R.style.Theme_DeviceDefault), aMsg, aDuration).show();
                }
            }
        });
    }
}
