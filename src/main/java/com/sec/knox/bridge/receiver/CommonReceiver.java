/*
 * Receives broadcasts that link the owner user with secondary persona users, and acts on each
 * broadcast's action. On boot in a non-owner user, it reads badge counts from a content provider
 * and forwards them to the owner user. The notification close and tap actions either cancel an
 * ongoing move through a shared static handler or open the move screen. The chooser action picks a
 * destination persona and launches either the file move activity or the contact move activity. The
 * edge-handle action is relayed from a secondary user to the owner.
 */
package com.sec.knox.bridge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;

import com.sec.knox.bridge.activity.MoveContactItemActivity;
import com.sec.knox.bridge.activity.MoveToKnoxActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CommonReceiver extends BroadcastReceiver {
    private Context mContext = null;
    private PersonaManager mPersonaManager;
    /**
     * Message code posted to moveToKnoxHandler when the notification is closed.
     */
    private int CANCEL_MOVE_TO_OPERATION = 8;
    /**
     * Static, so any receiver instance can reach it. It stays null until assigned elsewhere, and
     * while null the close action does nothing.
     */
    public static Handler moveToKnoxHandler = null;
    private final String ACTION_MOVETOKNOX_CHOOSER = "com.sec.knox.bridge.movetoknox.chooser";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Reassigned on each broadcast; the chooser branch launches its activities through
            // this context.
            mContext = context;
            Log.d("CommonReceiver", "onReceive " + action);
            mPersonaManager = (PersonaManager) context.getSystemService("persona");
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Log.d("CommonReceiver", "ACTION_BOOT_COMPLETED userId" + UserHandle.myUserId());
                // Only secondary users forward badge counts; the owner is the one that receives
                // them.
                if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
                    Cursor cursor = null;
                    ArrayList<String> pkg_names = new ArrayList<String>();
                    ArrayList<String> class_names = new ArrayList<String>();
                    ArrayList<Integer> counts = new ArrayList<Integer>();
                    try {
                        cursor = context.getContentResolver().query(
                                Uri.parse("content://com.sec.badge/apps"),
                                new String[] {
                                        "package", "class", "badgecount"
                                },
                                null, null,
                                null);
                        // The three lists stay parallel, with index i of each holding one row; for
                        // example, two rows give three lists of length 2. A null cursor leaves the
                        // lists empty, and an empty broadcast is still sent.
                        while ((cursor != null) && cursor.moveToNext()) {
                            pkg_names.add(cursor.getString(cursor.getColumnIndex("package")));
                            class_names.add(cursor.getString(cursor.getColumnIndex("class")));
                            counts.add(cursor.getInt(cursor.getColumnIndex("badgecount")));
                        }

                        Intent oIntent = new Intent("com.sec.knox.action.badge_update");
                        Bundle oData = new Bundle();

                        oData.putStringArray("pkg_names",
                                pkg_names.toArray(new String[pkg_names.size()]));
                        oData.putStringArray("class_names",
                                class_names.toArray(new String[class_names.size()]));
                        oData.putIntArray("counts", arrayListToIntArray(counts));
                        // The sender's user id lets the owner tell which persona the counts came
                        // from.
                        oData.putInt("UserId", UserHandle.myUserId());
                        oIntent.putExtra("com.sec.knox.bridge.BadgeData", oData);
                        context.sendBroadcastAsUser(oIntent, UserHandle.OWNER);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else if ("com.sec.knox.bridge.receiver.INTENT_NOTIFICATION_CLOSE".equals(action)) {
                if (null != moveToKnoxHandler) {
                    moveToKnoxHandler.sendEmptyMessage(CANCEL_MOVE_TO_OPERATION);
                }
            } else if ("com.sec.knox.bridge.receiver.INTENT_NOTIFICATION_TAP".equals(action)) {
                Intent moveToIntent = new Intent(context, MoveToKnoxActivity.class);
                moveToIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                moveToIntent.putExtra("show_update_dialog", 101);
                context.startActivity(moveToIntent);
            } else if (ACTION_MOVETOKNOX_CHOOSER.equals(intent.getAction())) {
                Log.d("CommonReceiver", " MOVETOKNOX Received ");
                Bundle extras = intent.getExtras();
                String moveToFor = extras.getString("moveToFor");
                boolean isFileCreated = extras.getBoolean("isFileCreated");
                String srcFilePath = extras.getString("srcFilePath", "");
                String destFilePath = extras.getString("destFilePath", "");
                int KNOXNAME = extras.getInt("KNOXNAME", 0);
                Bundle mKnoxInfo = PersonaManager.getKnoxInfoForApp(context);
                HashMap<Integer, String> mKnoxIdNamePair = (HashMap<Integer, String>) mKnoxInfo
                        .getSerializable("KnoxIdNamePair");
                int mMoveToDstCId = 0;
                int knoxFirst = 0;
                int knoxSecond = 0;
                Set<Integer> keys = mKnoxIdNamePair.keySet();
                Iterator<Integer> it = keys.iterator();
                // The map needs at least two persona ids, because both next() calls run
                // unconditionally and throw NoSuchElementException if there are fewer. Which id
                // counts as first follows the HashMap's iteration order.
                knoxFirst = it.next();
                knoxSecond = it.next();
                String mMoveToDstName = "";
                // KNOXNAME 1 selects the first id. Any other value, including the default 0 when
                // the extra is absent, selects the second. The display name prefers the changed
                // name, and when that is null it falls back to the map's entry for the same id.
                if (KNOXNAME == 1) {
                    mMoveToDstCId = knoxFirst;
                    String knoxPersonaNameChanged = mPersonaManager
                            .getKnoxNameChangedAsUser(knoxFirst);
                    if (knoxPersonaNameChanged != null) {
                        mMoveToDstName = knoxPersonaNameChanged;
                    } else {
                        mMoveToDstName = mKnoxIdNamePair.get(knoxFirst);
                    }
                } else {
                    mMoveToDstCId = knoxSecond;
                    String knoxPersonaNameChanged = mPersonaManager
                            .getKnoxNameChangedAsUser(knoxSecond);
                    if (knoxPersonaNameChanged != null) {
                        mMoveToDstName = knoxPersonaNameChanged;
                    } else {
                        mMoveToDstName = mKnoxIdNamePair.get(knoxSecond);
                    }
                }

                Log.d("CommonReceiver", " MOVETOKNOX Received movetoFor " + moveToFor);
                if ("File".equalsIgnoreCase(moveToFor)) {
                    Intent moveToKnoxIntent = new Intent(mContext, MoveToKnoxActivity.class);
                    // A request comes in one of two shapes. Without a created file, it carries
                    // lists of source and destination paths. With one, it carries single paths,
                    // which default to "" when absent.
                    if (isFileCreated == false) {
                        // Pass on the lists of source and destination file paths.
                        moveToKnoxIntent.putStringArrayListExtra("srcFilePaths",
                                extras.getStringArrayList("srcFilePaths"));
                        moveToKnoxIntent.putStringArrayListExtra("dstFilePaths",
                                extras.getStringArrayList("dstFilePaths"));
                    } else {
                        moveToKnoxIntent.putExtra("isFileCreated", isFileCreated);
                        moveToKnoxIntent.putExtra("srcFilePath", srcFilePath);
                        moveToKnoxIntent.putExtra("destFilePath", destFilePath);
                    }
                    // requestApp is -1 when the sender gave none. For files launchAfterLockCheck
                    // is always false, while the contact branch forwards the sender's value.
                    moveToKnoxIntent.putExtra("requestApp", extras.getInt("requestApp", -1));
                    moveToKnoxIntent.putExtra("launchAfterLockCheck", false);
                    moveToKnoxIntent.putExtra("moveToDstCId", mMoveToDstCId);
                    moveToKnoxIntent.putExtra("mMoveToDstName", mMoveToDstName);
                    moveToKnoxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(moveToKnoxIntent);
                } else if ("Contact".equalsIgnoreCase(moveToFor)) {
                    Intent moveToIntent = new Intent(context, MoveContactItemActivity.class);
                    moveToIntent.putExtra("action", extras.getString("action"));
                    moveToIntent.putExtra("contact_ids", extras.getLongArray("contact_ids"));
                    // Copies every entry of the nested bundle into the extras. The puts that
                    // follow run later, so moveToDstCId, mMoveToDstName and launchAfterLockCheck
                    // override any same-named keys from that bundle.
                    moveToIntent.putExtras(extras.getBundle("moveToContactBundle"));
                    moveToIntent.putExtra("moveToDstCId", mMoveToDstCId);
                    moveToIntent.putExtra("mMoveToDstName", mMoveToDstName);
                    moveToIntent.putExtra("launchAfterLockCheck",
                            extras.getBoolean("launchAfterLockCheck"));
                    moveToIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(moveToIntent);
                }
            } else if ("com.sec.android.launcher.action.EDGE_HANDLE_STATE".equals(intent.getAction())) {
                // Relayed only from a secondary user, and only to one package in the owner user.
                // The isShow flag is passed on unchanged, and it is false when absent.
                if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
                    boolean isShow = intent.getExtras().getBoolean("isShow");
                    Intent edge_intent = new Intent();
                    edge_intent.setAction("com.sec.android.launcher.action.EDGE_HANDLE_STATE");
                    edge_intent.setPackage("com.samsung.android.app.cocktailbarservice");
                    edge_intent.putExtra("isShow", isShow);
                    context.sendBroadcastAsUser(edge_intent, UserHandle.OWNER);
                }
            }
        }
    }

    /**
     * Unboxes the list into a primitive array for Bundle.putIntArray; for example, [3, 0, 5] gives
     * {3, 0, 5}. A null list gives null, and a null element throws NullPointerException on
     * unboxing.
     */
    private int[] arrayListToIntArray(List<Integer> source) {
        int[] result;

        if (null == source) {
            result = null;
        } else {
            result = new int[source.size()];

            int index = 0;
            for (Integer value : source) {
                result[index++] = value;
            }
        }

        return result;
    }
}
