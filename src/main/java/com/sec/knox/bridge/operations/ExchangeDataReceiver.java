/*
 * Receives "MoveTo" broadcasts and turns them into either a destination picker or a contact move.
 * The receiver reads the target user and container id from the extras, then rejects targets whose
 * container state is unusable, showing a toast. When the request comes from the persona manager,
 * it narrows the candidate containers and either opens MoveContactItemActivity for a single
 * candidate or shows a chooser of MOVE_TO_KNOX activities. Otherwise it checks the container's
 * move policy and hands the contact ids to BackgroundWorkerService. onReceive stores the context
 * in mContext before any state check reads it, and the PersonaManager is fetched once and cached.
 */
package com.sec.knox.bridge.operations;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.samsung.knox.rcp.components.R;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.RCPPolicy;
import com.sec.knox.bridge.activity.MoveContactItemActivity;
import com.sec.knox.bridge.activity.MoveToKnoxActivity;
import com.sec.knox.bridge.service.BackgroundWorkerService;
import com.sec.knox.bridge.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExchangeDataReceiver extends BroadcastReceiver {
    private PersonaManager mPersona = null;
    private Bundle mKnoxInfoForApp = null;
    /**
     * Set at the start of onReceive and read by isContainerStateIsValid, so that check only works
     * after onReceive has stored it.
     */
    private Context mContext = null;
    private HashMap<Integer, String> mKnoxIdNamePair;

    /**
     * Handles only broadcasts whose extras carry action "MoveTo"; broadcasts without extras are
     * only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null && intent.getExtras() != null ) {
            this.mContext = context;
            Log.d("ExchangeDataReceiver", "ExchangeDataReceiver " + intent.getAction() + "/" + Binder.getCallingUid());
            Bundle bundle = intent.getExtras();
            if("MoveTo".equals(bundle.getString("action")) ) {
                // Both flags default to true when absent, so a bare broadcast takes the
                // persona-manager path and reads "target" from the bundle.
                boolean launchFromPersonaManager = intent.getBooleanExtra("launchFromPersonaManager", true);
                boolean targetIdAdded = bundle.getBoolean("targetIdAdded",true);
                int target;
                // Reads 0 when the key is absent; only -1 selects "all containers" further down.
                int containerId = bundle.getInt("com.sec.knox.moveto.containerId");
                if(launchFromPersonaManager){
                    target = bundle.getInt("target");
                } else {
                    target = intent.getIntExtra("moveToDstCId", -1);
                    Log.d("ExchangeDataReceiver", "onReceive()  = target = " + target);
                }

                Log.d("ExchangeDataReceiver", "target : " + target + " / containerId = " + containerId);

                // The state check runs before either path, so no picker or move starts for a
                // superlocked, partial, removed, deleting or creating container.
                if (!isContainerStateIsValid(target)) {
                    // Persona state is invalid for moving files; only tell the user
                    Log.d("ExchangeDataReceiver", "container state is not valid. Do nothing");
                    UserManager mgr = (UserManager) context.getSystemService(Context.USER_SERVICE);
                    UserInfo info = mgr.getUserInfo(target);
                    // No such user (no target given, or one that is gone): the move just cannot be done
                    String toastMsg = info == null ? context.getResources().getString(R.string.UNDEFINED)
                            : context.getResources().getString(R.string.REGISTRATION_EXCEPTION , info.name);
                    showToast(context, toastMsg, Toast.LENGTH_SHORT);
                } else if (launchFromPersonaManager && (!targetIdAdded||(targetIdAdded && target>=100))) {
                    Log.d("ExchangeDataReceiver", "onReceive() launchFromPersonaManager = true");
                    mKnoxInfoForApp = PersonaManager.getKnoxInfoForApp(context);
                    // The app's Knox info must contain a "KnoxIdNamePair" map of container id to
                    // name.
                    mKnoxIdNamePair = (HashMap)mKnoxInfoForApp.getSerializable("KnoxIdNamePair");
                    Iterator<Integer> idSet = mKnoxIdNamePair.keySet().iterator();
                    HashMap<Integer,String> tempKnoxIdNamePair = new HashMap<Integer, String>();
                    PersonaManager pm=getPersonaManager(context);

                    Log.d("ExchangeDataReceiver","onCreate() - size of KnoxIdNamePair is [" + mKnoxIdNamePair.size() + "]");

                    if(containerId==-1) { // No container given: list all except Secure Folder and EC containers.
                        while (idSet.hasNext()) {
                            Integer id = idSet.next();
                            if (!(pm.isSecureFolderId(id)) && !(pm.isECContainer(id))) {
                                tempKnoxIdNamePair.put(id, mKnoxIdNamePair.get(id));
                            }
                        }
                    } else if(pm.isSecureFolderId(containerId)){
                        tempKnoxIdNamePair.put(containerId, PersonaManager.getSecureFolderName(context));
                    } else if(pm.isECContainer(containerId)){
                        tempKnoxIdNamePair.put(containerId, pm.getECName(containerId));
                    }

                    // Exactly one candidate is opened directly; an empty map (for example
                    // containerId 0, or an id that is neither Secure Folder nor EC) or several
                    // entries go to the chooser.
                    if(tempKnoxIdNamePair!=null && tempKnoxIdNamePair.size() == 1) {
                        Iterator<Integer> tempidSet = tempKnoxIdNamePair.keySet().iterator();
                        int mMoveToDstCId = 0;
                        while (tempidSet.hasNext()) {
                            // With a single key, the loop just leaves that key in mMoveToDstCId.
                            mMoveToDstCId = tempidSet.next();
                        }
                        // The original extras are forwarded together with the chosen destination;
                        // NEW_TASK is required because a receiver context has no activity task.
                        Intent moveTo = new Intent(context, MoveContactItemActivity.class);
                        moveTo.putExtras(bundle);
                        moveTo.putExtra("moveToDstCId", mMoveToDstCId);
                        moveTo.putExtra("launchAfterLockCheck", false);
                        moveTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(moveTo);
                    } else {
                        // The chooser path sends destination -1 and nests the original extras
                        // under "moveToContactBundle", leaving the receiving activity to pick the
                        // container.
                        Bundle movetoBundle = new Bundle();

                        movetoBundle.putBundle("moveToContactBundle",bundle);
                        movetoBundle.putInt("moveToDstCId", -1);
                        movetoBundle.putBoolean("launchAfterLockCheck", false);
                        movetoBundle.putString("moveToFor", "Contact");
                        Intent movetoContactIntent = new Intent("com.sec.knox.bridge.MOVE_TO_KNOX");
                        movetoContactIntent.putExtras(movetoBundle);

                        List<Intent> movetoContactIntents = new ArrayList<Intent>();
                        Intent chooserIntent;
                        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(movetoContactIntent,0);
                        if(!resInfo.isEmpty()) {
                            for (ResolveInfo resolveInfo : resInfo) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                ComponentName compName = new ComponentName(packageName, resolveInfo.activityInfo.name);
                                // Each resolved activity gets its own explicit intent carrying the
                                // same extras.
                                Intent movetoCon = new Intent("com.sec.knox.bridge.MOVE_TO_KNOX");
                                movetoCon.putExtras(movetoBundle);
                                movetoCon.setComponent(compName);

                                // The switcher activity is moved to the front of the list so it is
                                // shown first among the initial intents.
                                if(null != compName && compName.getClassName().equals("com.sec.knox.switcher.SwitchB2bActivityI")) {
                                    movetoContactIntents.add(0, movetoCon);
                                } else {
                                    movetoContactIntents.add(movetoCon);
                                }
                            }
                        }
                        // The last intent becomes the chooser's main target and the rest are
                        // initial intents: resolved [A, Switch, C] gives [Switch, A, C], so C is
                        // the target and Switch and A are listed first.
                        chooserIntent = Intent.createChooser(movetoContactIntents.remove(movetoContactIntents.size()-1), context.getResources().getString(R.string.move_to_knox));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, movetoContactIntents.toArray(new Parcelable[]{}));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(chooserIntent);
                    }
                } else {
                    Log.d("ExchangeDataReceiver", "onReceive() launchFromPersonaManager = false");
                    // The source is the user this receiver runs as; the move needs a non-empty
                    // "contact_ids" array.
                    int src = UserHandle.myUserId();
                    long[] contact_ids = bundle.getLongArray("contact_ids");
                    if (contact_ids != null && contact_ids.length != 0) {
                        Log.d("ExchangeDataReceiver", "MoveTo Contact " + target);
                        if (!isMoveToPolicyAllowed(context, src, target)) {
                            Log.d("ExchangeDataReceiver",
                                    "MoveTo failed by policy " + src + "/" + target);
                            String errText = context.getResources().getString(R.string.POLICY_NOT_ALLOWED);
                            showToast(context, errText, Toast.LENGTH_SHORT);
                        } else {
                            Intent lIntent = BackgroundWorkerService.getMoveContactsToTargetIntent(bundle, target);
                            // The component is set explicitly so the move runs in this package's
                            // BackgroundWorkerService.
                            lIntent.setComponent(new ComponentName(context.getPackageName(),BackgroundWorkerService.class.getName()));
                            context.startService(lIntent);
                        }
                    } else {
                        Log.d("ExchangeDataReceiver",
                                "MoveTo Contact failed, no contact ids received" + target);
                    }
                }
            }
        } else {
            Log.d("ExchangeDataReceiver", " ExchangeDataReceiver onReceive() intent is null");
        }
    }

    /**
     * Only moves between the owner and a container can pass: owner to container uses the target
     * container's move-to-container policy, container to owner uses the source's move-to-owner
     * policy, and any other pair, or a missing manager or policy, gives false.
     */
    boolean isMoveToPolicyAllowed(Context ctx, int src, int target) {
        boolean isPolicyAllowed = false;
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        PersonaInfo pi = null;

        // User-managed containers skip the policy check.
        if (src == UserHandle.USER_OWNER) {
            // Persona info is looked up for whichever side is not the owner; a user-managed
            // container returns true before any RCP policy is read.
            pi = getPersonaManager(ctx).getPersonaInfo(target);
        } else if (target == UserHandle.USER_OWNER) {
            pi = getPersonaManager(ctx).getPersonaInfo(src);
        }

        if (pi != null && pi.isUserManaged) {
            Log.d("ExchangeDataReceiver", "isMoveToPolicyAllowed : user managed container. return true");
            isPolicyAllowed = true;
        } else  if (ekm != null) {
            if(src == UserHandle.USER_OWNER ) { // request from owner;
                KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(ctx, target);
                if (containerMgr != null) {
                    RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();
                    if (rcpPolicy != null) isPolicyAllowed = rcpPolicy.isMoveFilesToContainerAllowed();
                }
            } else if(target == UserHandle.USER_OWNER ) { // request to owner;
                KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(ctx, src);
                if (containerMgr != null) {
                    RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();
                    if (rcpPolicy != null) isPolicyAllowed = rcpPolicy.isMoveFilesToOwnerAllowed();
                }
            }
        }
        return isPolicyAllowed;
    }

    /**
     * Caches the "persona" system service on first use; with a null context and nothing cached it
     * returns null.
     */
    private PersonaManager getPersonaManager(Context ctx) {
        if(mPersona == null && ctx != null) {
            mPersona = (PersonaManager) ctx.getSystemService("persona");
        }
        return mPersona;
    }


    /**
     * Checks whether contacts can be moved to the given container.
     * @param moveToDstCId
     * @return if can move files to the container, true/false
     */
    private boolean isContainerStateIsValid(int moveToDstCId) {
        // Normal Case for user 0, return true
        if (moveToDstCId == UserHandle.getUserId(UserHandle.USER_OWNER)) {
            Log.d("ExchangeDataReceiver", "Move to Personal mode. return true");
            return true;
        }

        // 1. Persona info couldn't be found, return false
        PersonaInfo info = getPersonaManager(mContext).getPersonaInfo(moveToDstCId);
        // The checks run in order: owner, missing info, superlock, partial creation, removal, then
        // deleting or creating state, and the first failing check decides.
        if (info == null) {
            Log.d("ExchangeDataReceiver", "Can't get a persona info. moveToDstCId = " + moveToDstCId);
            return false;
        }

        // 2. Persona is super locked, return false
        if (getPersonaManager(mContext).getStateManager(moveToDstCId)
                .inState(PersonaState.SUPER_LOCKED)) {
            Log.d("ExchangeDataReceiver", "Persona is superlocked");
            return false;
        }

        // 3. Partial State, removing, deleting, creating, return false
        if (info.partial) {
            Log.d("ExchangeDataReceiver", "Persona is partially created");
            return false;
        } else {
            if (info.removePersona) {
                Log.d("ExchangeDataReceiver", "Persona is removed");
                return false;
            } else if (getPersonaManager(mContext).getStateManager(moveToDstCId)
                    .inState(PersonaState.DELETING)
                    || getPersonaManager(mContext).getStateManager(moveToDstCId)
                    .inState(PersonaState.CREATING)) {
                Log.d("ExchangeDataReceiver", "Persona state is invalid for moving files ");
                return false;
            }
        }
        Log.d("ExchangeDataReceiver", "Persona state is valid for moving files");
        return true;
    }

    /**
     * Picks the light or dark device theme for the toast from the static dark-theme flag in
     * MoveToKnoxActivity.
     */
    private void showToast(Context ctx, String msg, int duration) {
        if (!MoveToKnoxActivity.isDarkTheme){
            Toast.makeText(new ContextThemeWrapper(ctx,
                    android.R.style.Theme_DeviceDefault_Light), msg, duration).show();
        } else {
            Toast.makeText(new ContextThemeWrapper(ctx,
                    android.R.style.Theme_DeviceDefault), msg, duration).show();
        }
    }
}
