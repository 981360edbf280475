/*
 * Copies another user's contacts and groups into this user's contacts provider as read-only rows,
 * and removes them when that user is deleted. The source rows are read through a bridge binder
 * passed in the start intent. onStartCommand puts "DO_SYNC<id>" or "DELETE_USER<id>" requests in
 * one of two queues; each queue's head is the request in progress, run on a new thread by
 * performSync or performDelete, which then chain to the next request through onTaskComplete. A
 * sync either clears and re-copies everything or joins source cursors with a local mapping
 * database, using versions and column hashes to find changes. The service stops once both queues
 * are empty.
 */
package com.samsung.knox.rcp.components.contacts.syncer;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CustomCursor;
import android.content.IBridgeService;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.ContactsContract;
import android.util.Base64;

import com.samsung.knox.rcp.components.contacts.db.ContactsRCPDBInterface;
import com.samsung.knox.rcp.components.contacts.syncer.util.DataSyncConstants;
import com.samsung.knox.rcp.components.util.Log;
import com.sec.android.app.CscFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fields are shared between the main thread, which runs onStartCommand, and the worker threads
 * started per queue; only doSync and addNewAccountIfRequired are synchronized.
 */
public class RCPContactsSyncer extends Service {

	Context mContext;
	/**
	 * Prefix for keys in syncStateValueMap; a user's key is this prefix plus the id, e.g.
	 * "sync_state10" for user 10.
	 */
	static String SYNC_STATE = "sync_state";
	/**
	 * Holds "true" while a sync for that user runs and "false" once a delete asks it to stop. The
	 * sync loops stop only when an entry exists and is not "true", so a user with no entry is
	 * never stopped. The field is static, but every onCreate replaces it with a fresh map.
	 */
	static ConcurrentHashMap<String, String> syncStateValueMap;
	/**
	 * Two request queues let work for two different users run side by side. The head of each is
	 * the request being processed, and at most one request waits behind it, because onStartCommand
	 * drops the waiting entries before adding.
	 */
	ConcurrentLinkedQueue<String> queueOne;
	ConcurrentLinkedQueue<String> queueTwo;

	/**
	 * The tag carries the user id of the running process, so logs from the service in each user
	 * can be told apart.
	 */
	String TAG = "RCPContactsSyncer_"+UserHandle.myUserId();

	IBridgeService mBridgeService = null;
	private boolean KNOX_DEBUG = true;
	private boolean PERFORMANCE_DEBUG = false;
	/**
	 * Maps a synced user id, as a string, to the URI of the account created for it;
	 * checkIfDeletionIsRequired treats a present key as "this user was synced here".
	 */
	private SharedPreferences mAccountsSharedPreferences = null;
	private SharedPreferences.Editor mAccountsSharedPrefsEditor = null;
	/**
	 * Maps a persona id to its chosen account type; sendPolicyChangeToContact reads it back to
	 * pick the broadcast name.
	 */
	private SharedPreferences mAccountTypeSP = null;
	private SharedPreferences.Editor mAccountTypeSPEditor = null;
	Thread mSyncThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; work arrives only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mPm = (PersonaManager) mContext.getSystemService("persona");
		mUm = (UserManager) mContext.getSystemService(Context.USER_SERVICE);

		if (PERFORMANCE_DEBUG) {
			Log.d(TAG, "onCreate() called");
		}

		if (KNOX_DEBUG) {
		    Log.d(TAG, "DataSyncService onCreate()");
		}

		// The local mapping DB is opened once per service instance and closed in onDestroy; every
		// sync and delete step reads or writes it.
		contactsRcpDb = new ContactsRCPDBInterface(this);
        if (contactsRcpDb != null) {
        	contactsRcpDb.open();
        }

		/**
		 * Initialize memory variables.
		 */

		syncStateValueMap = new ConcurrentHashMap<String, String>();
		queueOne = new ConcurrentLinkedQueue<String>();
		queueTwo = new ConcurrentLinkedQueue<String>();
		mRawContactInfoMap = new HashMap<Long, RawContactInfo>();
	}

	IBinder mBinderProxy = null;
	ContactsRCPDBInterface contactsRcpDb = null;
	PersonaManager mPm = null;
	UserManager mUm = null;
	/**
	 * Written by setQueueVariableForWhichQueueToUse and read right after it in onStartCommand;
	 * that call always leaves exactly one of them true.
	 */
	boolean useQueueOne = false, useQueueTwo = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {


		if (PERFORMANCE_DEBUG) {
			Log.d(TAG, "onStartCommand() called");
		}

		if (KNOX_DEBUG) {
		    Log.d(TAG, "onStartCommand called");
		}

		// With no intent there is no request to act on, so the service stops itself.
		if (intent == null) {
			if (KNOX_DEBUG) {
			    Log.d(TAG, "onStartCommand(): incoming intent is null.");
			}
			stopSelf();
			return Service.START_REDELIVER_INTENT;
		}

		Messenger proxyMessenger = null;
		// The caller passes the bridge as a Messenger inside a "binderBundle" extra, and its
		// binder is wrapped as IBridgeService. With no Messenger, the bridge from an earlier
		// intent is kept. If the binder is missing, the service asks to stop but still reads the
		// request below; startSyncingProcess then sees an invalid bridge and drops the sync.
		Bundle bundle = (Bundle) intent.getExtras().get("binderBundle");
		if(bundle != null) {
			proxyMessenger = (Messenger) bundle.get("proxy");
		}

		if(proxyMessenger != null) {
			mBinderProxy = proxyMessenger.getBinder();
			if(mBinderProxy != null) {
				mBridgeService = IBridgeService.Stub.asInterface(mBinderProxy);
			} else {
				if (KNOX_DEBUG) {
				    Log.d(TAG, "onStartCommand(): mBinderProxy == null");
				}
	            stopSelf();
			}
		}

		String doWhat = "";
		if (intent.hasExtra("dowhat")) {
			doWhat = intent.getStringExtra("dowhat");
		}
		Log.d(TAG, "DataSyncService Contact onStartCommand() doWhat : " + doWhat);

		// Reset so the flags reflect only this request's queue choice.
		useQueueOne = false;
		useQueueTwo = false;
		if("DELETE".equals(doWhat)) {
			/**
			 * We will delete the user data from the DB for the persona who has been deleted
			 */
			 int user_id = intent.getIntExtra("delete_synced_data_of_user", -1);
			 Log.d(TAG, " Deletion request of user " + user_id +" from user "+UserHandle.myUserId());
			 if(user_id != -1  && user_id != UserHandle.myUserId()) {

				 // Only users that got an account here, as recorded by addNewAccountIfRequired,
				 // have data to remove.
				 if(checkIfDeletionIsRequired(user_id)) {
					 setQueueVariableForWhichQueueToUse(user_id);
					 ConcurrentLinkedQueue<String> queue;
					 if(useQueueOne) {
						 queue = queueOne;
					 } else {
						 queue = queueTwo;
					 }
					 // The head of the queue is the request in progress. Every entry behind it is
					 // dropped, so this delete replaces any request that was waiting.
					 String request = queue.peek();
					 if(request != null) {
						 int count = 0;
						 Iterator<String> iterator = queue.iterator( );
						 while (iterator.hasNext()) {
							 Log.d(TAG," queue is " + queue);
							 String element = iterator.next();
							 Log.d(TAG," element " + element);
							 if(count == 0) {
								 count ++;
							 } else {
								 queue.remove(element);
							 }
						 }
						 // If a delete for this user is already running, nothing is added. If a
						 // sync for this user is running, the delete waits behind it and the state
						 // is set to "false". The sync loops then break out, and onTaskComplete
						 // runs the delete on the same thread.
						 if(request.equals("DELETE_USER"+user_id)) {
							 Log.d(TAG, " delete request was running. so not triggering another delete");
							 // No need to start another Thread
							 Log.d(TAG," queue is "+queue);
						 } else if(request.equals("DO_SYNC"+user_id)) {
							 Log.d(TAG, " sync request was running , so triggering delete now");
							 queue.add("DELETE_USER"+user_id);
							 Log.d(TAG," queue is " + queue);
							 changeSyncState(queue, user_id, "false");
						 }
					 } else {
						 Log.d(TAG, "request is empty");
						 // The request is added before the thread starts, so it is the head that
						 // performDelete later removes.
						 queue.add("DELETE_USER"+user_id);
						 startDeletingProcess(queue, user_id);
					 }
				 } else {
					 Log.d(TAG," the user " + user_id +" is not synced or its data has been removed" );
					 // With no data to delete, the service stops only if no other work is queued.
					 if(queueOne.isEmpty() && queueTwo.isEmpty()) {
						 // no more requests left in the queues
						 Log.d(TAG, " both queues are empty stopping service");
						 stopSelf();
					 }
				 }
			 }
		}  else {
			/**
			 * We will sync the user data from the persona who is being added in the system
			 */
			 int user_id = intent.getIntExtra("syncing_from_user", -1);
			 Log.d(TAG, "Sycning contacts of user " + user_id +" to user "+UserHandle.myUserId());
			 if(user_id != -1 && user_id != UserHandle.myUserId()) {

				 setQueueVariableForWhichQueueToUse(user_id);
				 ConcurrentLinkedQueue<String> queue;
				 if(useQueueOne) {
					 queue = queueOne;
				 } else {
					 queue = queueTwo;
				 }
				 // A running request is kept, and any waiting one is replaced by this sync. For
				 // example, head "DO_SYNC10" with "DELETE_USER10" waiting becomes
				 // "DO_SYNC10","DO_SYNC10", and the second one runs through onTaskComplete when
				 // the head finishes.
				 String request = queue.peek();
				 if(request != null) {
					 int count = 0;
					 Iterator<String> iterator = queue.iterator( );
					 while (iterator.hasNext()) {
						 Log.d(TAG," queue is "+queue);
						 String element = iterator.next();
						 Log.d(TAG," element "+ element);
						 if(count == 0) {
							 count ++;
						 } else {
							 queue.remove(element);
						 }
					 }
					 queue.add("DO_SYNC"+user_id);
				 } else {
					 Log.d(TAG, "request is empty"); 
					 // Only an empty queue starts a new thread. Otherwise the request waits for
					 // onTaskComplete, which runs it only when it belongs to the same user as the
					 // finished head.
					 queue.add("DO_SYNC"+user_id);
					 startSyncingProcess(queue, user_id);
				 }
			 }
		}
		// Asks the system to restart the service and redeliver this intent if the process is
		// killed.
		return START_REDELIVER_INTENT;
	}


	/**
	 * Turns msg into a flag (0 gives false, anything else true) and broadcasts it. In user 0 it
	 * sends the two-way flag for personaID, with a display name taken from the stored account
	 * type. In users with id 100 or more it sends the device-personal flag, but only for events
	 * about user 0. Other user ids send nothing.
	 */
	private void sendPolicyChangeToContact(int personaID, int msg)
	{

		final String TWOWAY_FLAG = "com.sec.knox.containeragent.bridge.2wayflag";
		final String DEVICE_PERSONAL = "com.sec.knox.containeragent.bridge.device_personal";
		boolean status;
		int id = UserHandle.myUserId();
		if(msg == 0){
			status = false;
		} else {
			status = true;
		}
		Log.d(TAG,"sendPolicyChangeToContact Current mode : "+id+" sync from : "+personaID +" status : "+ status);

		//send only in Owner mode

		if(id == 0) {
			Intent intent = new Intent(TWOWAY_FLAG);
			if (personaID != -1){
				String name;
				// The account-type preferences are loaded here if they are not loaded yet, and
				// reloaded whenever an editor has already been created.
				if(mAccountTypeSP == null || mAccountTypeSPEditor != null) {
					mAccountTypeSP = mContext.getSharedPreferences("created_accounts_type_per_persona_shared_prefs", Context.MODE_PRIVATE);
				}
				String knoxAccountType = mAccountTypeSP.getString(Integer.toString(personaID), null);
				Log.d(TAG,"sendPolicyChangeToContact name : "+knoxAccountType);
				// A persona stored with type "vnd.sec.contact.phone_knox" is named "KNOX"; any
				// other stored type, or none, gives "KNOX II".
				if("vnd.sec.contact.phone_knox".equals(knoxAccountType)){
					name = "KNOX" ;
				} else {
					name = "KNOX II" ;
				}

				intent.putExtra("name", name);
			}
			// For personaID -1 no name extra is added, only the id and the flag.
			intent.putExtra("UserId", personaID);
			intent.putExtra("TwoWayFlag", status);		
			sendBroadcast(intent);
		}
		else if (id >= 100) {
			if(personaID != 0){
				Log.d(TAG,"only user(0) event is valid in knox mode" + personaID);
			}
			else {//user 0 event
				Intent intent1 = new Intent(DEVICE_PERSONAL);
				intent1.putExtra("UserId", personaID);
				intent1.putExtra("device_personal", status);     	
				sendBroadcast(intent1);
			} 
		}
	}

	/**
	 * Removal runs in a fixed order: a false flag is broadcast, then contacts, groups, the account
	 * and finally the stored preferences are removed. Each step logs its own result, and a failure
	 * does not stop the later steps.
	 */
	private void deletePersonaData(int personaID)
	{
		sendPolicyChangeToContact(personaID, 0);
		if(KNOX_DEBUG)
			Log.d(TAG, " DataSyncService Contact deletePersonaData logic : " +personaID);
		boolean status = deleteContactForPersona(personaID);
		if(KNOX_DEBUG)
			Log.d(TAG," deletePersonaData deleteContactForPersona : " + status);
		status = deleteGroupForPersona(personaID);
		if(KNOX_DEBUG)
			Log.d(TAG," deletePersonaData deleteGroupForPersona : " + status);
		status = deleteAccountForPersona(personaID);
		if(KNOX_DEBUG)
			Log.d(TAG," deletePersonaData deleteAccountForPersona : " + status);
		status = deleteSharedPrefsForPersona(personaID);
		if(KNOX_DEBUG)
			Log.d(TAG," deletePersonaData deleteSharedPrefsForPersona : " + status);

	}


	/**
	 * Without a live bridge the request is taken off the queue at once, which may stop the
	 * service, and no thread starts.
	 */
	private void startSyncingProcess(final ConcurrentLinkedQueue<String> queue, final int user) {
		if(!isBridgeServiceValid()) {
			if (KNOX_DEBUG) {
			    Log.d(TAG, "startSyncingProcess() failed; mBridgeService is not valid.");
			}
			removeFromQueue(queue, "DO_SYNC"+user);
			return;
		}
		Thread syncThread= new Thread()
		{
			@Override
			public void run()
			{
				performSync(queue,user);
			}
		};
		syncThread.start();
	}

	/**
	 * Runs on the queue's worker thread. It marks the user's sync state "true", syncs, removes the
	 * finished head, then lets onTaskComplete run a follow-up for the same user on this same
	 * thread.
	 */
	private void performSync(ConcurrentLinkedQueue<String> queue, int user) {
		Log.d(TAG, "Running sync thread...");
		changeSyncState(queue, user, "true");
		doSync(user);
		removeFromQueue(queue, "DO_SYNC"+user);
		onTaskComplete(queue, user, "DO_SYNC"+user);
	}


	/**
	 * The bridge counts as valid only when both the interface and the binder are set and the
	 * binder answers a ping and reports itself alive. The checks run in that order and stop at the
	 * first failure.
	 */
	boolean isBridgeServiceValid() {
		boolean retval = false;
		if(mBridgeService == null) {
			if(KNOX_DEBUG)
				Log.d(TAG, "isBridgeServiceValid(): mBridgeService == null");
		} else if (mBinderProxy == null){
			if(KNOX_DEBUG)
				Log.d(TAG, "isBridgeServiceValid(): mBinderProxy == null");
		} else if (mBinderProxy.pingBinder() == false){
			if(KNOX_DEBUG)
				Log.d(TAG, "isBridgeServiceValid(): mBinderProxy.pingBinder() == false");
		} else if (mBinderProxy.isBinderAlive() == false){
			if(KNOX_DEBUG)
				Log.d(TAG, "isBridgeServiceValid(): mBinderProxy.isBinderAlive() == false");
		} else {
			retval = true;
		}
		return retval;
	}


	/**
	 * The first-time flags decide between a full re-copy, which clears existing data first, and an
	 * incremental sync. Groups are synced before contacts, because membership rows need the group
	 * id map. Synchronized, as the two queue threads share the maps a sync fills and reads.
	 */
	private synchronized void doSync(int user) {

		Log.d(TAG,"doSync() START");
		// The map holds one batch of raw contacts between applyBatchRawContacts and insertLocalDB;
		// anything left from an earlier run is dropped first.
		mRawContactInfoMap.clear();
		// The flags default to false, so a user never synced, or one whose flags
		// deleteSharedPrefsForPersona reset, gets the full re-copy.
		if(getFirstTimePreference(FIRSTTIME_GROUP) == false) {
			init_syncGroup(user);
		} else {
			syncGroup(user);
		}
		Log.d(TAG,"Completed Group Sync ,Statrting Raw Contact sync");
		if(getFirstTimePreference(FIRSTTIME_RAWCONTACT) == false) {
			init_syncRawContacts(user);
		} else {
			syncContacts(user);
		}

		Log.d(TAG,"doSync() END");
	}


	@Override
	public void onDestroy() {

		if (PERFORMANCE_DEBUG) {
			Log.d(TAG, " ********onDestroy*********");
		}
		if (KNOX_DEBUG) {
			Log.d(TAG, " ********onDestroy*********");
		}

		if (KNOX_DEBUG) {
		    Log.d(TAG, "onDestroy(). will unbind our SC");
		}

		if (contactsRcpDb != null) {
            contactsRcpDb.close();
        }
		super.onDestroy();
	}


	// **********************contact Provide Group sync Variable**********************

	// ** Transaction related taks go here
	private void init_syncGroup(int user) {

		if (KNOX_DEBUG) {
            Log.d(TAG, "init_syncGroup called");
        }
		if (PERFORMANCE_DEBUG) {
			Log.d(TAG, "init_syncGroup called");
		}

		// *****************Group Sync****************************

		// removing from the local DB and the contacts app all previously synced groups.
		try {
			// Every previously copied group is removed from both the local DB and the provider.
			// The personal type is matched by equality and the knox types by the LIKE prefix,
			// which covers both "vnd.sec.contact.phone_knox" and "vnd.sec.contact.phone_knox2".
			// Errors are only printed, and the copy goes on.
			contactsRcpDb.deleteAllGroups();
			mContext.getContentResolver().delete(ContactsContract.Groups.CONTENT_URI,
					ContactsContract.Groups.ACCOUNT_TYPE +" = ? OR "+ContactsContract.Groups.ACCOUNT_TYPE + " LIKE ? " , 
					new String[] {"vnd.sec.contact.phone_personal", "vnd.sec.contact.phone_knox" + "%"});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		CustomCursor orig_group_cur;

		// Source groups come through the bridge ordered by _id; a failing or null query ends the
		// group step with nothing inserted.
		try {
			// query of the bridge service moved into the try catch block.
			orig_group_cur = mBridgeService.queryProvider("Contacts",
					"GROUPS_CONTACTS",
					user,
					DataSyncConstants.ORI_GROUPS_PROJECTION,
					null,null,
					"_id"
					+ " ASC");
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		if (orig_group_cur == null) {
			// Debug only
			if (KNOX_DEBUG) {
                Log.e(TAG, "DataSyncService.init_syncGroup(): customCursorsList is null or empty: customCursorsList="+orig_group_cur);
            }
			return;
		}

		// Placeholder owner id, seen only in the closing logs when the cursor could not be read.
		int cursorOwnerId = -1111;
		try {
			int size = orig_group_cur.getCount();
			if (KNOX_DEBUG) {
			    Log.d(TAG,"DataSyncService init_syncGroup Original cursor Count is : " + size);
			}
			// The cursor must be on a row before getCursorOwnerId and the per-row reads below.
			orig_group_cur.moveToFirst();
			cursorOwnerId = orig_group_cur.getCursorOwnerId();

			// The target account is created, once per user, before any group is inserted into it.
			addNewAccountIfRequired(cursorOwnerId);

			if (size > 0) {
				// The group flag is set before the inserts, so the next run uses incremental
				// syncGroup even if this loop stops part way.
				setFirstTimePreference(FIRSTTIME_GROUP,true);
				boolean isPersona = mPm.exists(cursorOwnerId);
				ArrayList<ContentProviderOperation> ops_group = new ArrayList<ContentProviderOperation>();

				for (int i = 0; i < size; ++i) {

					// Stops when a delete has set this owner's state to something other than
					// "true"; groups inserted so far stay.
					if ((syncStateValueMap.get(SYNC_STATE + cursorOwnerId) != null) && (!"true".contentEquals(syncStateValueMap.get(SYNC_STATE + cursorOwnerId)))) {
						Log.d(TAG,"mSyncThread interrupt init_syncGroup");
						break;
					}

					ContentProviderOperation.Builder builder_group = ContentProviderOperation
							.newInsert(DataSyncConstants.CON_GROUP_URI);
					builder_group.withValue("title",
							orig_group_cur.getString(orig_group_cur
									.getColumnIndex("title")));
					// A group with no system_id is stored with "PersonalGroup".
					if(orig_group_cur.getString(orig_group_cur.getColumnIndex("system_id")) == null)
						builder_group.withValue("system_id", "PersonalGroup");
					else
						builder_group
						.withValue("system_id", orig_group_cur
								.getString(orig_group_cur.getColumnIndex("system_id")));
					builder_group.withValue("group_is_read_only", 1);
					// For a persona the account name is the knox prefix plus the owner id, e.g.
					// "vnd.sec.contact.phone_knox150" for 150, and the type comes from
					// createOrGetAccountTypeForKnox; otherwise both name and type use the personal
					// prefix.
					if (isPersona) {
						/**
						 * Create new account type for the given cursor owner.
						 * Persona name based policy.
						*/
						String knoxAccountType = createOrGetAccountTypeForKnox(cursorOwnerId);
						if (KNOX_DEBUG) {
						    Log.d(TAG, " init_syncGroup() knoxAccountType = " + knoxAccountType + " for user = " + cursorOwnerId);
						}

						builder_group.withValue("account_name", "vnd.sec.contact.phone_knox" + cursorOwnerId);
                        builder_group.withValue("account_type", knoxAccountType);
					} else {
					    builder_group.withValue("account_name", "vnd.sec.contact.phone_personal"
							    + cursorOwnerId);
                        builder_group.withValue("account_type",
							    "vnd.sec.contact.phone_personal");
					}
					builder_group.withValue("favorites", orig_group_cur
							.getString(orig_group_cur
									.getColumnIndex("favorites")));
					builder_group.withValue("auto_add",
							orig_group_cur.getInt(orig_group_cur
									.getColumnIndex("auto_add")));
					builder_group.withValue("group_visible", 1);

					// Each group goes in its own one-operation batch, so cpr[0] is always the new
					// group's URI. Its id is stored in the local DB against the source id and
					// version.
					ops_group.clear();
					ops_group.add(builder_group.build());

					// Create Group

					try {
						if (KNOX_DEBUG) {
							Log.d(TAG,"DataSyncService init_syncGroup adding new group "
									+ orig_group_cur.getString(
											orig_group_cur.getColumnIndex("title")));
						}

						ContentProviderResult[] cpr = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops_group);
						long id_container = ContentUris.parseId(cpr[0].uri);
						long id_original = orig_group_cur.getLong(orig_group_cur.getColumnIndex("_id"));
						int version = orig_group_cur.getInt(orig_group_cur.getColumnIndex("version"));
						if (KNOX_DEBUG) {
							Log.d(TAG,"DataSyncService init_syncGroup inserting to local db new group "+id_original+" "+version+" "+id_container+" "+cursorOwnerId);
						}
						contactsRcpDb.insertGroup(id_original,version,id_container,cursorOwnerId);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					} 

					orig_group_cur.moveToNext();
				}
			} else if (size == 0) {
				// An empty source still broadcasts a true flag for the owner. The group flag stays
				// false in that case, so the next run re-copies again.
				sendPolicyChangeToContact(orig_group_cur.getCursorOwnerId(), 1);
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path once the query has returned one.
			closeCursor(orig_group_cur);
		}

		if (KNOX_DEBUG) {
			Log.d(TAG, "DataSyncService init_syncGroup completed for cursorOwnerId=" + cursorOwnerId);
		}

		if (PERFORMANCE_DEBUG) {
			Log.d(TAG, "init_syncGroup completed for cursorOwnerId=" + cursorOwnerId);
		}

		if (KNOX_DEBUG) {
		    Log.d(TAG, "DataSyncService init_syncGroup completed");
		}
		if (PERFORMANCE_DEBUG) {
			Log.d(TAG, "init_syncGroup completed");
		}
	}

	//**********************Data Provide MEIA Sync Variable**********************
	private final String FIRSTTIME_RAWCONTACT = "firstTime_RawContact";
	private final String FIRSTTIME_GROUP = "firstTime_Group";
	/**
	 * Maps a source group id to a local group id, refreshed before contacts are copied; insertData
	 * and updateContact look up group memberships in it.
	 */
	private HashMap<Integer,Integer> groupSyncMap = null;
	/**
	 * Maps a source raw contact id to its RawContactInfo for the batch being written; cleared
	 * after each batch and at the start of doSync.
	 */
	private HashMap<Long,RawContactInfo> mRawContactInfoMap = null;

	/**
	 * Full re-copy of raw contacts and their data rows. Raw contacts are read in _id order and
	 * handled in windows of 100. For each window, one data query fetches the rows whose
	 * raw_contact_id lies between the first and last id of the window, sorted the same way, and
	 * the two cursors are walked together. Inserts collect in ops, with data rows pointing back to
	 * their raw contact insert.
	 */
	private void init_syncRawContacts(int user) {
		int mTotalBackRefIndex = 0, cursorOwnerId = 0 , mStartId = 0, mLastId = 0;
		boolean shouldSync = true;
		CustomCursor orig_raw_cur = null;
		CustomCursor orig_data_cur = null; 
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		//removing data from the contacts cp and local db.
		try {
			// All earlier copies are removed first, from the local DB and from the provider, using
			// the same account-type match as init_syncGroup; a failure is only logged.
			contactsRcpDb.deleteAllContacts();
			mContext.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, 
					ContactsContract.RawContacts.ACCOUNT_TYPE +" = ? OR "
							+ ContactsContract.RawContacts.ACCOUNT_TYPE + " LIKE ? ", 
							new String[] {"vnd.sec.contact.phone_personal", 
							"vnd.sec.contact.phone_knox" + "%"});
		} catch (Exception e1) {
			Log.d(TAG,"Re init deleting all raw contacts throws exeception "+ e1);
		}

		try{

			// Query the Raw Contacts first
			try {
				orig_raw_cur = mBridgeService.queryProvider("Contacts",
						"RAW_CONTACTS",
						user,
						DataSyncConstants.ORI_RAWCONTACTS_PROJECTION,
						null,null,
						"_id" + " ASC");
			} catch (Exception e1) {
				Log.e(TAG,"Exception during init_syncContacts() mBridgeService.queryProvider();  "+Log.getStackTraceString(e1));
				return;
			}
			if (orig_raw_cur == null) {
				// Debug only
				Log.d(TAG,"init_syncContacts: orig_raw_cur is null");
				return;
			}
			// The flag is set once the source has at least one raw contact; with none the method
			// returns and the flag stays false.
			if(orig_raw_cur.moveToFirst() == false) {
				Log.d(TAG,"init_syncContacts: orig_raw_cur is empty for userOrPersonaId = " + cursorOwnerId + "; returning...");
				return;
			} else {
				//In order to have incremental sync check the firstTime preference
				setFirstTimePreference(FIRSTTIME_RAWCONTACT,true);
			}

			cursorOwnerId = orig_raw_cur.getCursorOwnerId();

			// Get the no of rows which needs to fetched
			int totalCount = orig_raw_cur.getCount();
			Log.d(TAG,"init_syncContacts : No of Raw contact : "+ totalCount);

			groupSyncMap = RCPContactsSyncWorker.getInstance(RCPContactsSyncer.this)
					.refreshGroupSyncMap(user, RCPContactsSyncer.this);
			// Position in the data cursor of the current batch
			int j = 0;
			for(int localCount = 0 ; localCount < totalCount ; localCount++){

				// With 250 raw contacts, windows start at positions 0, 100 and 200 and end before
				// 100, 200 and 250, so the last data query covers the ids at positions 200 to 249.
				// The cursor is moved to read those ids and then back to localCount.
				if((localCount%100) == 0 ){
					int mLastIndex = ((localCount+100) <= totalCount) ? (localCount+100) : totalCount ;
					//Get mStartId 
					if(orig_raw_cur.moveToPosition(localCount)){
						mStartId = orig_raw_cur.getInt(orig_raw_cur.getColumnIndex("_id"));
					}

					//Get mEndID
					if(orig_raw_cur.moveToPosition((mLastIndex-1))){
						mLastId = orig_raw_cur.getInt(orig_raw_cur.getColumnIndex("_id"));
					}

					Log.d(TAG,"init_syncContacts, batch No : "+((localCount/100)+1)+" ,mStartId : "+mStartId +" , mLastId : "+mLastId);
					// The previous window's data cursor is closed before it is replaced.
					closeCursor(orig_data_cur);
					orig_data_cur = mBridgeService.queryProvider("Contacts",
							"DATA_CONTACTS",
							user,
							DataSyncConstants.ORI_DATA_PROJECTION,
							"raw_contact_id"+" >= "+mStartId + " AND "+"raw_contact_id"+" <= "+mLastId,
							null, "raw_contact_id" + " ASC , " + "_id" + " ASC "); 

					// A window with no data rows ends the whole re-copy, and the pending ops are
					// not applied.
					if (orig_data_cur == null || orig_data_cur.moveToFirst() == false) {
						Log.d(TAG,"init_syncContacts: orig_data_cur is empty for userOrPersonaId = " + cursorOwnerId 
								+"mStartID : "+mStartId +" , mLastID :"+mLastId);
						return;
					} else {
						//Move the raw cursor back to the start of the batch
						orig_raw_cur.moveToPosition(localCount);

						//Restart from the first data record of the batch
						j = 0;
					}
				}

				// Checked for each raw contact, so a dead bridge ends the copy between contacts
				// without applying the pending ops.
				if(isBridgeServiceValid() == false)
				{
					if (KNOX_DEBUG) {
                        Log.d(TAG, "init_syncContacts(): isBridgeServiceValid() == false; stopping syncing....");
                    }
					return;
				}
				if ((syncStateValueMap.get(SYNC_STATE + cursorOwnerId) != null)	&& (!"true".equals(syncStateValueMap.get(SYNC_STATE+ cursorOwnerId)))) {
					Log.d(TAG,"init_syncContacts, mSyncThread interrupt ");
					break;
				}

				long mOrig_Raw_Id = orig_raw_cur.getLong(orig_raw_cur.getColumnIndex("_id"));
				RawContactInfo mRawContactInfo = new RawContactInfo(mOrig_Raw_Id);
				insertRawContact(ops,orig_raw_cur,cursorOwnerId,mRawContactInfo);

				// Here ops.size() equals mTotalBackRefIndex, so the raw insert just added sits at
				// mBackRefIndex, e.g. 0 for the first contact of a batch; its data rows refer back
				// to that index.
				int mBackRefIndex = mTotalBackRefIndex++; 
				mRawContactInfo.setRawBackRefValue(mBackRefIndex);

				// Raw hash seed: the hash of the id string shifted left by 3 and XORed with a
				// fixed constant. Each data column value of the contact is then folded in below.
				int mHashValue = 0x12345678 ^ ((orig_raw_cur.getString(orig_raw_cur.getColumnIndex("_id")).hashCode())<<3);
				int mSequenceChecksum = 1234;

				// Data records are sorted by raw contact id; consume those of the current raw contact
				for( ; j < orig_data_cur.getCount();j++){
					long mData_Raw_Id = orig_data_cur.getLong(orig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[17]));
					if(mOrig_Raw_Id != mData_Raw_Id){	
						//Data record belongs to the next raw contact
						Log.d(TAG,"computeHashValue , Raw_contact_id :"+mOrig_Raw_Id+" , Hash_Value : "+mHashValue);
						mRawContactInfo.setHashValue(mHashValue);
						break;
					}

					//************Data Sync Start************
					long mOrig_Data_Id = orig_data_cur.getLong(orig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[19]));

					//Increase the TotalBackRefIndex and add Data
					insertData(ops,orig_data_cur,mBackRefIndex,cursorOwnerId,true);
					//Fill DataRecordInfo DataStructure
					DataRecordInfo mDataRecordInfo = new DataRecordInfo(mOrig_Data_Id);
					// At this point mTotalBackRefIndex is the index insertData just used. For
					// example, with the raw contact at 0 and its rows at 1 and 2,
					// applyBatchRawContacts can find each row's result in the batch results.
					mDataRecordInfo.setDataBackRefValue(mTotalBackRefIndex);
					mDataRecordInfo.setData_Version(orig_data_cur.getInt(orig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[20])));

					int mDataHashValue = 0x12345678 ^ ((Long.toString(mOrig_Data_Id).hashCode())<<3);
					int mDataSeqChecksum = 1234;

					// Columns 1 to 18 of each data row feed both hashes. The raw hash multiplier
					// keeps counting across all rows of the contact, while the data hash
					// multiplier restarts at 1234 for each row, so a row's first column is
					// multiplied by 1235.
					for (int i = 1; i < 19; i++) {
						if (i != orig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[19]) 
								|| i != orig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[20])) {
							mSequenceChecksum++;
							mDataSeqChecksum++;
							if (!orig_data_cur.isNull(i)) {
								// Non-blob values are hashed by their string form and blobs by
								// their Base64 text; nulls add nothing but still advance the
								// multipliers.
								if (orig_data_cur.getType(i) != Cursor.FIELD_TYPE_BLOB) {
									// String case
									String mDataColValue = orig_data_cur.getString(i);
									mHashValue ^= (mDataColValue.hashCode()*mSequenceChecksum);
									mDataHashValue ^= (mDataColValue.hashCode()*mDataSeqChecksum);

								} else {
									// binary blob is convert to base64 string to use
									// as the hash data.
									mHashValue ^= Base64.encodeToString(orig_data_cur.getBlob(i), Base64.DEFAULT).hashCode()*mSequenceChecksum;
									mDataHashValue ^= Base64.encodeToString(orig_data_cur.getBlob(i), Base64.DEFAULT).hashCode()*mDataSeqChecksum;

								}
							}
						}

					}

					// for data insert
					Log.d(TAG,"computeDataHashValue , Raw_contact_id :"+mOrig_Raw_Id+" , mOrig_Data_Id : "+
							mOrig_Data_Id+" , Hash_Value : "+mDataHashValue);
					mDataRecordInfo.setDataHashValue(mDataHashValue);

					//Add DataRecordInfo to RawContactInfo DataStructure by passing Data Id to extract info
					// A skipped system group membership added no insert: it gets no record.
					if (mTotalBackRefIndex < ops.size()) mRawContactInfo.addDataRecordInfo(mOrig_Data_Id,mDataRecordInfo);

					// For Data ID Insert
					mTotalBackRefIndex = ops.size();
					orig_data_cur.moveToNext();
				}

				// When the window's data rows run out on this contact, the loop ends without a
				// mismatch, so the hash is stored here.
				if(j == orig_data_cur.getCount()){
					Log.d(TAG,"computeHashValue , Raw_contact_id :"+mOrig_Raw_Id+" , Hash_Value : "+mHashValue);
					mRawContactInfo.setHashValue(mHashValue);
				}

				mRawContactInfoMap.put(mRawContactInfo.getOrig_Raw_Id(), mRawContactInfo);
				// A batch is applied at the first raw contact after which more than 100 operations
				// are pending, so a batch can exceed 100 by that contact's rows. Reaching the last
				// contact also flushes.
				if(mTotalBackRefIndex > 100 || (localCount+1) == totalCount){
					shouldSync = applyBatchRawContacts(ops,cursorOwnerId);
					//Reset the count of Operations needed
					mTotalBackRefIndex = 0;

					//Sync to local Database
					if(shouldSync)
						insertLocalDB(cursorOwnerId);
					mRawContactInfoMap.clear();

				}

				// A failed batch ends the re-copy.
				if(!shouldSync){
					break;
				} 


				// for raw id insert
				orig_raw_cur.moveToNext();
			}
		} catch (Exception e){
			Log.e(TAG,"Exception during init_syncContacts() ;  "+Log.getStackTraceString(e));
		}finally {
			closeCursor(orig_raw_cur);
			closeCursor(orig_data_cur);
		}


	}	

	/**
	 * Applies the pending operations in one batch. For each RawContactInfo in mRawContactInfoMap
	 * it reads the new row ids from the results at the stored back-reference indexes. The ops list
	 * is emptied whether or not the batch succeeded, and false tells the caller not to write the
	 * local DB.
	 */
	public boolean applyBatchRawContacts(ArrayList<ContentProviderOperation> ops,int cursorOwnerId) {
		Log.d(TAG,"applyBatchRawContacts ");
		try {
			//Get Content URi's MApping from Raw Contact Info 
			ContentProviderResult[] cpr = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			for (Map.Entry<Long,RawContactInfo> mRawEntry : mRawContactInfoMap.entrySet()) {
				RawContactInfo mTempRawContactInfo = mRawEntry.getValue();
				long mCont_raw_id = ContentUris.parseId(cpr[mTempRawContactInfo.getRawBackRefValue()].uri);
				mTempRawContactInfo.setCont_Raw_Id(mCont_raw_id);

				for (Map.Entry<Long,DataRecordInfo> mDataEntry : mTempRawContactInfo.getDataRecordInfoMap().entrySet()) {
					DataRecordInfo mTempDataRecordInfo = mDataEntry.getValue();
					long mCont_data_id = ContentUris.parseId(cpr[mTempDataRecordInfo.getDataBackRefValue()].uri);
					mTempDataRecordInfo.setCont_Data_Id(mCont_data_id);
				} 
			}


		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}finally{
			//Clear op data structure
			ops.clear();
		}
		return true;
	}

	//Function for Raw contact insert
	public void insertRawContact(ArrayList<ContentProviderOperation> ops, CustomCursor orig_raw_cur,int cursorOwnerId, RawContactInfo mRawContactInfo){
		String accountType;
		String accountName;
		boolean isPersona = mPm.exists(cursorOwnerId);
		if (isPersona) {
			accountType = createOrGetAccountTypeForKnox(cursorOwnerId);
			accountName = "vnd.sec.contact.phone_knox" + cursorOwnerId;
		} else {
			accountType = "vnd.sec.contact.phone_personal";
			accountName = "vnd.sec.contact.phone_personal"+cursorOwnerId;
		}
		ops.add(ContentProviderOperation.newInsert(DataSyncConstants.CON_RAW_CONTACTS_URI)
				.withValue("account_type",accountType)
				.withValue("account_name", accountName)
				.withValue("starred",orig_raw_cur.getString(orig_raw_cur.getColumnIndex("starred")))
				.withValue("display_name_source",orig_raw_cur.getInt(orig_raw_cur.getColumnIndex("display_name_source")))
				.withValue("raw_contact_is_read_only",1)
				.build());

		mRawContactInfo.setRaw_Version(orig_raw_cur.getInt(orig_raw_cur.getColumnIndex("version")));
	}

	/**
	 * Appends one data insert built from the current row of c. With isBackRefValue, raw_contact_id
	 * is a back reference to the operation at mBackRefValue in the same batch; otherwise
	 * mBackRefValue is used as an existing raw contact id, as updateContact does. Group
	 * memberships are remapped through groupSyncMap, and one with no mapped group adds nothing.
	 */
	void insertData(ArrayList<ContentProviderOperation> ops, CustomCursor c , int mBackRefValue, int cursorOwnerId , boolean isBackRefValue) {
		String mimetype = c.getString(c.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[0]));
		ContentProviderOperation.Builder builder_data = ContentProviderOperation
				.newInsert(DataSyncConstants.CON_DATA_URI);

		boolean isSystem_group = false;

		//************Image Sync************
		if ("vnd.android.cursor.item/photo".equals(mimetype))
		{
			builder_data.withValue("data14", c.getString(c.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[15])));								//PhotoStorageID
			builder_data.withValue("data15", c.getBlob(c.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[16])));										//Photo
		} else if("vnd.android.cursor.item/group_membership".equals(mimetype)) {
			int org_group_id = Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)));
			if(groupSyncMap.get(org_group_id) == null) {
				isSystem_group = true;
			} else {
				builder_data.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupSyncMap.get(org_group_id));
			}
		} else {

			// Projection entries 2 to 16 are copied into data1 to data15. The data15 column goes
			// in as a blob when it holds one and the mimetype is not skipped; otherwise any
			// non-null column goes in as a string.
			for (int i= 1; i < 16; i++){					
				if(("data15".equals(DataSyncConstants.ORI_DATA_PROJECTION[i+1])) &&(c.getBlob(c.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[i+1])) != null) && (!shouldSkipForMimetype(mimetype))){
					builder_data.withValue("data" + i,c.getBlob(c.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[i+1])));
				} else if ( c.getString(c.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[i+1])) != null){
					builder_data.withValue("data" + i,c.getString(c.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[i+1])));
				}
			}
		}
		// Mimetype, primary flags and the read-only mark are added only when the row will really
		// be inserted.
		if(!isSystem_group){
			//Added separately so that if Some groups is set to PersonalGroup we will not add this in contacts

			builder_data.withValue("mimetype", mimetype);
			builder_data.withValue("is_primary", c.getInt(c.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[1])));
			builder_data.withValue("is_super_primary", c.getInt(c.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[18])));
			builder_data.withValue("is_read_only",1);
			//Check if BackRefvalue should be there or hardcoded value
			if(isBackRefValue)
				builder_data.withValueBackReference("raw_contact_id", mBackRefValue);
			else
				builder_data.withValue("raw_contact_id", mBackRefValue);
			ops.add(builder_data.build());
		}
	}

	/**
	 * Writes one local DB row per raw contact in mRawContactInfoMap and one per data record,
	 * inside a single transaction. A stop request breaks the loop, but the transaction is still
	 * marked successful, so rows written before the break are kept. An exception skips
	 * setTransactionSuccessful before endTransaction.
	 */
	public void insertLocalDB(int cursorOwnerId){
		Cursor mCon_raw_cur = null;
		Cursor mCon_data_cur = null;
		try {

			contactsRcpDb.beginTransaction();
			for (Map.Entry<Long,RawContactInfo> mRawEntry : mRawContactInfoMap.entrySet()) {

				RawContactInfo mTempRawContactInfo = mRawEntry.getValue();

				if ((syncStateValueMap.get(SYNC_STATE + cursorOwnerId) != null)	&& (!"true".contentEquals(syncStateValueMap.get(SYNC_STATE
						+ cursorOwnerId)))) {
					Log.d(TAG,"mSyncThread interrupt inserlocal DB ");
					break;
				}				
				contactsRcpDb.insertContact(mTempRawContactInfo.getOrig_Raw_Id(), 
						mTempRawContactInfo.getCont_Raw_Id(),
						mTempRawContactInfo.getRaw_Version(),
						cursorOwnerId,mTempRawContactInfo.getHashValue());

				for (Map.Entry<Long,DataRecordInfo> mDataEntry : mTempRawContactInfo.getDataRecordInfoMap().entrySet()) {
					DataRecordInfo mTempDataRecordInfo = mDataEntry.getValue();
					contactsRcpDb.insertData(mTempRawContactInfo.getOrig_Raw_Id(), 
							mTempRawContactInfo.getCont_Raw_Id(),
							mTempDataRecordInfo.getOrig_Data_Id(), 
							mTempDataRecordInfo.getCont_Data_Id(),
							mTempDataRecordInfo.getData_Version(),
							mTempDataRecordInfo.getDataHashValue(),
							cursorOwnerId );
				}

			}
			contactsRcpDb.setTransactionSuccessful();

		} catch (Exception e) {

			e.printStackTrace();

		} finally {

			closeCursor(mCon_raw_cur);
			closeCursor(mCon_data_cur);

			contactsRcpDb.endTransaction();

		}
	}	

	// **********************contact Provide group sync function**********************	
	private void syncGroup(int user) {

		if (KNOX_DEBUG) {
            Log.d(TAG, "syncGroup() called");
        }
		if (PERFORMANCE_DEBUG) {
			Log.d(TAG, "syncGroup called");
		}

		// One ContentValues is reused across joiner rows and cleared before each use.
		ContentValues values = new ContentValues();

		CustomCursor orig_group_cur;
		try {
			//Group Original Cursor
			orig_group_cur = mBridgeService.queryProvider("Contacts",
					"GROUPS_CONTACTS",
					user,
					DataSyncConstants.ORI_GROUPS_PROJECTION,
					null,
					null,
					"CAST(_id AS TEXT)"
					+ " ASC");
		} 
		catch (Exception e2) {

			Log.e(TAG,"DataSyncService.syncGroup() Exception during mBridgeService.queryAllProviders() = "+Log.getStackTraceString(e2));
			return;
		}

		if (orig_group_cur == null) {

			if (KNOX_DEBUG)
				Log.e(TAG,"DataSyncService.syncGroup(): orig_group_cur is null or empty: orig_group_cur="+orig_group_cur);
			return;

		}

		Cursor con_group_cur = null;	
		Cursor datasync_group_cur = null;

		int cursorOwnerId = -1;
		try {
			cursorOwnerId = orig_group_cur.getCursorOwnerId();

			if (KNOX_DEBUG)
				Log.e(TAG,"DataSyncService syncGroup() started for userOrPersonaId=" + cursorOwnerId);

			addNewAccountIfRequired(cursorOwnerId);

			boolean isPersona = mPm.exists(cursorOwnerId);

			//*****************Group Query For Local DB Cursor*****************

			datasync_group_cur = contactsRcpDb.getAllGroups(cursorOwnerId);
			if (datasync_group_cur == null) {

				if (KNOX_DEBUG)
					Log.e(TAG,"Rorre... DataSyncService syncGroup() failed to get data from the local db... Skipping  "
							+ "for userOrPersonaId=" + cursorOwnerId);

				// also would be good to keep track of this sync cycle somehow
				// to make another sync attempt a couple of seconds

				return;

			}

			// An empty local table is only logged; every source group then comes out as LEFT and
			// is inserted.
			if (datasync_group_cur.getCount() < 1 ) {
				if (KNOX_DEBUG) {
				    Log.d(TAG, "syncGroup: reinitializing local DB because of size 0");
				}
			}


			if (KNOX_DEBUG)
				Log.d(TAG,"DataSyncService syncGroup datasync_group_cur cursor Count is : " + datasync_group_cur.getCount());

			// CursorJoiner compares the join columns as text, so both cursors are sorted on them as
			// text (the source above, the local DB in getAllGroups). LEFT means the group exists
			// only in the source, RIGHT only in the local DB, and BOTH means it is in both.
			CursorJoiner joiner = new CursorJoiner(orig_group_cur,
					new String[] { "_id" },
					datasync_group_cur,
					new String[]{"_id_original"});

			orig_group_cur.moveToFirst();
			datasync_group_cur.moveToFirst();

			for(CursorJoiner.Result joinerResult: joiner) {

				// Checked before each joined row; a stop request ends the method, and the finally
				// block still closes the cursors.
				if ((syncStateValueMap.get(SYNC_STATE + cursorOwnerId) != null) && (!"true".contentEquals(syncStateValueMap.get(SYNC_STATE + cursorOwnerId)))) {

					Log.d(TAG, "mSyncThread interrupt SyncGroup");

					return;

				}

				switch(joinerResult) {
				case RIGHT:
				{
					//Delete Group from Local DB and Delete Group From Contacts CP
					ContentResolver cr = mContext.getContentResolver();
					int noDeleted;
					if(KNOX_DEBUG) {
						Log.d(TAG,"Need to delete old Group");

						Log.d(TAG,"Delete DB  id ORI + id CON :: "
								+datasync_group_cur.getString(datasync_group_cur.getColumnIndex("_id_original")) + " " 
								+datasync_group_cur.getString(datasync_group_cur.getColumnIndex("_id_container"))	);
					}
					// The provider row is found by the stored container id. The local row is
					// removed by its own _id only after the provider delete removed something, and
					// a failed local delete is tried once more.
					noDeleted= cr.delete(DataSyncConstants.CON_GROUP_URI, "_id" + "=?", new String[]{String.valueOf(datasync_group_cur.getInt(datasync_group_cur.getColumnIndex("_id_container")))});

					if(noDeleted >= 1 ) {

						if(KNOX_DEBUG) {
							Log.d(TAG,"Group delete successful from Contacts cp ");

							Log.d(TAG,"DataSyncService syncGroup deleting to local db  group with id "+String.valueOf(datasync_group_cur.getInt(datasync_group_cur.getColumnIndex("_id_container"))));
						}
						String strGroupsId = datasync_group_cur.getString(datasync_group_cur.getColumnIndex("_id"));
						if(strGroupsId != null)
							noDeleted = contactsRcpDb.deleteGroup("_id" +"="+strGroupsId);

						if(noDeleted <= 0) {
							if(KNOX_DEBUG)
								Log.d(TAG,"Deleting group failed for local db ");

							if(strGroupsId != null)
								contactsRcpDb.deleteGroup("_id" +"="+strGroupsId);

							break;
						} else {

							if(KNOX_DEBUG)
								Log.d(TAG,"Deleted group successfully from local db ");

						}

					} else {

						if(KNOX_DEBUG)
							Log.d(TAG,"Failed to delete group from Contact Provider");
					}
					break;
				}
				case LEFT:
				{
					//NEW Group apart from the default one
					ContentResolver cr = mContext.getContentResolver();

					if(KNOX_DEBUG) {
						Log.d(TAG,"New Group to ADD");
						Log.d(TAG,"This is LEFT CASE ");
						Log.d(TAG,"Original Id of group added "+orig_group_cur.getString(orig_group_cur.getColumnIndex("_id")));
						Log.d(TAG,"Original group title "+orig_group_cur.getString(orig_group_cur.getColumnIndex("title")));
					}

					values.clear();
					values.put("title",orig_group_cur.getString(orig_group_cur.getColumnIndex("title")));
					if(orig_group_cur.getString(orig_group_cur.getColumnIndex("system_id")) == null)
						values.put("system_id", "PersonalGroup");
					else
						values.put("system_id", orig_group_cur.getString(orig_group_cur.getColumnIndex("system_id")));
					values.put("group_is_read_only", 1);
					values.put("favorites",orig_group_cur.getString(orig_group_cur.getColumnIndex("favorites")));
					values.put("group_visible", 1);
					values.put("auto_add",orig_group_cur.getInt(orig_group_cur.getColumnIndex("auto_add")));


					if (isPersona) {
						/**
						 * Create new account type for the given cursor owner.
						 * Persona name based policy.
						 */
						String knoxAccountType = createOrGetAccountTypeForKnox(cursorOwnerId);
						if (KNOX_DEBUG) {
                            Log.d(TAG, " addNewAccount() knoxAccountType = " + knoxAccountType + " for user = "
                                    + cursorOwnerId);
                        }
						values.put("account_name", "vnd.sec.contact.phone_knox" + cursorOwnerId);
						values.put("account_type", knoxAccountType);
					} else {
						values.put("account_name", "vnd.sec.contact.phone_personal"+cursorOwnerId);
						values.put("account_type","vnd.sec.contact.phone_personal");
					}

					// The new row's id becomes the container id stored with the source id and
					// version. If the local insert fails twice, the new provider row is deleted,
					// with one retry, so the provider is not left with an unmapped copied group.
					Uri newRow = cr.insert(DataSyncConstants.CON_GROUP_URI, values);
					long id_container = ContentUris.parseId(newRow);
					int id_original = orig_group_cur.getInt(orig_group_cur.getColumnIndex("_id"));
					int version = orig_group_cur.getInt(orig_group_cur.getColumnIndex("version"));
					if (KNOX_DEBUG) {
						Log.d(TAG,"DataSyncService syncGroup inserting to local db new group "+id_original+" "+version+" "+id_container);
					}
					if(contactsRcpDb.insertGroup(id_original,version,id_container,cursorOwnerId) == -1){

						if(KNOX_DEBUG)
							Log.d(TAG,"Error inserting group to local DB");

						// Retry once, otherwise remove the group from the provider
						if(contactsRcpDb.insertGroup(id_original,version,id_container,cursorOwnerId) == -1){

							if(cr.delete(newRow, null, null)>0 ){

							} else {

								if(KNOX_DEBUG)
									Log.d(TAG,"Failed to delete row ");

								if(cr.delete(newRow, null, null)>0 ){

								}
							}

						}
					}
					break;		
				}
				case BOTH:
				{
					//If version are same do nothing 	
					if ( orig_group_cur.getInt(orig_group_cur.getColumnIndex("version")) == datasync_group_cur.getInt(datasync_group_cur.getColumnIndex("groups_version"))){
						Log.d(TAG,"Both Group version are same there is no change");
						break;
					} else {
						values.clear();
						values.put("title", orig_group_cur.getString(orig_group_cur.getColumnIndex("title")));
						values.put("favorites", orig_group_cur.getString(orig_group_cur.getColumnIndex("favorites")));
						values.put("auto_add",orig_group_cur.getInt(orig_group_cur.getColumnIndex("auto_add")));
						ContentResolver cr = mContext.getContentResolver();
						int rowAffected = cr.update(ContactsContract.Groups.CONTENT_URI, values, "_id"+"="+datasync_group_cur.getInt(datasync_group_cur.getColumnIndex("_id_container")), null);
						if(rowAffected != 0){
							values.clear();
							values.put("groups_version", orig_group_cur.getInt(orig_group_cur.getColumnIndex("version")));
							contactsRcpDb.updateGroup(values, "_id_container" + "=" + datasync_group_cur.getInt(datasync_group_cur.getColumnIndex("_id_container")), null);
						}
						Log.d(TAG,"Updated group");
						break;
					}

				}
				default:				
					if (KNOX_DEBUG)
						Log.d(TAG,"Something is wrong");
					break;
				}

			}

		}catch(Exception e){

			Log.e(TAG,"Exception during syncGroup() for the current userOrPersonaId: "+Log.getStackTraceString(e));

		} finally {
			closeCursor(orig_group_cur);
			closeCursor(con_group_cur);

			closeCursor(datasync_group_cur);

			if (PERFORMANCE_DEBUG) {
				Log.d(TAG, "syncGroup completed");
			}
		}
	}

	/**
	 * Incremental contact sync for one user. It first removes provider raw contacts of this
	 * account that the local DB does not know, refreshes the group map and runs the sync worker's
	 * check. It then joins source raw contacts with local rows on source id as text. Rows in both
	 * are updated when version or starred changed and the data hash differs; local-only rows are
	 * deleted; source-only rows get no action in this loop.
	 */
	private void syncContacts(int user)
	{
		if(KNOX_DEBUG)
			Log.d(TAG, "syncContacts() has been called");
		if (PERFORMANCE_DEBUG) {
			Log.d(TAG, "syncContacts() called");
		}

		int inserts = 0, deletes = 0, updates = 0, synced = 0, joined = 0;
		
		ArrayList<Long> _localDbIDList;

		
		
		CustomCursor orig_raw_cur;
		
		/*
		 First check how many raw contacts are available in the local DB.
		 If the contacts provider has more rows for this account than
		 the local DB, the extra rows are removed from the provider.
		 */
		
		String accName ;
		// This account name is used only for the count check below; accName is set again later
		// from the cursor owner id.
		if(mPm.exists(user))
			accName = "vnd.sec.contact.phone_knox" + user ;
		else 
			accName = "vnd.sec.contact.phone_personal" + user ;
		
		Log.d(TAG, "syncContacts() accName :" + accName);
		
	
	
		int noOfContactsFromLocalDB = 0 ;
		// The ids from the local DB are matched against provider _id values below.
		_localDbIDList = contactsRcpDb.getRawTableId(user);	
		if(_localDbIDList != null)
			noOfContactsFromLocalDB = _localDbIDList.size();

		// Let's Query content provider for no of contacts in the cp with
		// specific account name
		// use that to compare with the local number and act accordingly
		Cursor mCursor = mContext.getContentResolver().query(DataSyncConstants.CON_RAW_CONTACTS_URI, new String[]{"_id"},
				"account_name" + " =? " ,
				new String[]{accName}, null);

		int noOfContactsFromProvider = mCursor == null ? 0 : mCursor.getCount();

		closeCursor(mCursor);

		Log.d(TAG,"syncContacts() noOfContactsFromLocalDB :" + noOfContactsFromLocalDB
				+ " ,noOfContactsFromProvider :" + noOfContactsFromProvider);

		// The cleanup runs only when the provider holds more rows under this account than the
		// local DB lists, e.g. 12 against 10. Then the rows whose ids are not in the list are
		// deleted; with no list, every row of the account is deleted.
		if (noOfContactsFromLocalDB < noOfContactsFromProvider)
		{

			Log.d(TAG,"syncContacts() noOfContactsFromLocalDB < noOfContactsFromProvider :"
					+ "true");
			String selection ;
			if(_localDbIDList != null)
				selection = "_id" + " NOT IN "
						+ argsArrayToString(_localDbIDList)
						+ " AND " + "account_name" + " =? ";
			else
				selection = "account_name" + " =? ";
			
			int noOfDelete = mContext.getContentResolver().delete(DataSyncConstants.CON_RAW_CONTACTS_URI, selection , new String[] { accName });

			Log.d(TAG,"syncContacts() noOfDelete:" + noOfDelete );
		}


		Log.d(TAG,"checking for new contacts first START");
		// groupSyncMap must be fresh before updateContact remaps any membership row.
		groupSyncMap = RCPContactsSyncWorker.getInstance(this).refreshGroupSyncMap(user, this);
		RCPContactsSyncWorker syncWorker = RCPContactsSyncWorker.getInstance(this);
		syncWorker.checkNewContacts(this,this,user);
		// Starred values are keyed by container raw contact id; a contact missing from the map
		// counts as 0.
		HashMap<Integer,Integer> starredMap = RCPContactsSyncWorker.getInstance().getStarredInfoMap();
		Log.d(TAG,"checking for new contacts first END");
		try
		{
			Log.d(TAG, "Query Provider after sync worker");

			orig_raw_cur = mBridgeService.queryProvider(
					"Contacts",
					"RAW_CONTACTS", user,
					DataSyncConstants.ORI_RAWCONTACTS_PROJECTION, null, null,
					"CAST(_id AS TEXT)" + " ASC");
		} catch (Exception e)
		{
			Log.e(TAG, "Exception during syncContacts() mBridgeService.queryAllProviders();  "+ Log.getStackTraceString(e));
			return;
		}

		if (orig_raw_cur == null)
		{
			if (KNOX_DEBUG)
				Log.e(TAG,
						"Call to mBridgeService.queryProvider();  "
								+ "orig_raw_cur is null or empty; orig_raw_cur="
								+ orig_raw_cur);
			return;
		}

		Cursor dbContacts = null;

		int cursorOwnerId = orig_raw_cur.getCursorOwnerId();

		if (KNOX_DEBUG)
			Log.d(TAG,
					"syncContacts Querying data from bridge raw table for userOrPersonaId="
							+ cursorOwnerId);

		String knoxAccountType = null;
		boolean isPersona = mPm.exists(cursorOwnerId);

		try
		{
			if (isPersona)
			{
				/**
				 * Create new account type for the given cursor owner.
				 * Persona name based policy.
				 */
				knoxAccountType = createOrGetAccountTypeForKnox(cursorOwnerId);
				if (KNOX_DEBUG) {
				    Log.d(TAG, " syncContacts() knoxAccountType = " + knoxAccountType
						    + " for user = " + cursorOwnerId);
				}
				accName = "vnd.sec.contact.phone_knox" + cursorOwnerId;
			} else
			{
			    accName = "vnd.sec.contact.phone_personal" + cursorOwnerId;
			}

			int cntOriRaw = orig_raw_cur.getCount();
			Log.d(TAG, "syncContacts cntOriRaw " + cntOriRaw);

			dbContacts = contactsRcpDb.getAllContacts(cursorOwnerId,
					"CAST(_id_raw_original AS TEXT)" + " ASC");

			// Check the Result
			if (dbContacts == null)
			{

				if (KNOX_DEBUG)
					Log.e(TAG,
							"syncContacts dbContacts  == null, Skipping ... for userOrPersonaId="
									+ cursorOwnerId);

				// also would be good to keep track of this sync cycle
				// somehow
				// to make another sync attempt a couple of seconds
				return;

			}

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ArrayList<Long> delIdList = new ArrayList<Long>(); 
			mRawContactInfoMap.clear();

			Log.d(TAG, " db count " + dbContacts.getCount());

			// Both sides are sorted by source raw contact id as text, the order in which
			// CursorJoiner compares them.
			CursorJoiner joiner = new CursorJoiner(orig_raw_cur,
					new String[] { "_id" },
					dbContacts,
					new String[] { "_id_raw_original" });

			if (KNOX_DEBUG)
				Log.d(TAG,
						"Begin comparing CursorJoiner results from orig_raw_cur(LEFT) and db(RIGHT)");

			boolean shouldSync = true;

			for (CursorJoiner.Result result : joiner)
			{
				// Checked for each joined row; returning here also skips the final delete of ids
				// already collected.
				if (!isBridgeServiceValid())
				{
					if (KNOX_DEBUG)
						Log.d(TAG,"syncContacts(): isBridgeServiceValid() == false; stopping syncing....");
					return;
				}

				// A stop request breaks out of the loop, so ids already collected are still
				// deleted after it.
				if (  (syncStateValueMap.get(SYNC_STATE + cursorOwnerId) != null)  &&   (!"true".contentEquals(syncStateValueMap.get(SYNC_STATE + cursorOwnerId))) ) {
					Log.d(TAG,"mSyncThread interrupt syncContacts");
					break;
				}

				joined++;

				switch (result)
				{

				case LEFT:

				{
					
				}
				break;

				case BOTH:

				{
					//Check if Version changed
					int starred = 0;
					int contactId = dbContacts.getInt(dbContacts
									.getColumnIndex("_id_raw_container"));
					if(starredMap.get(contactId) != null)
						starred = starredMap.get(contactId);
					
					// A row is unchanged when both version and starred match the stored values.
					// Otherwise its data rows are fetched and hashed. When the hash and starred
					// also match, nothing is written and the stored version stays old, so this
					// comparison repeats on the next sync.
					if ((dbContacts.getInt(dbContacts.getColumnIndex("raw_contacts_version"
									)) == orig_raw_cur.getInt(orig_raw_cur
									.getColumnIndex("version")))
									&& (starred == orig_raw_cur
											.getInt(orig_raw_cur
													.getColumnIndex("starred"))))
					{
						if (KNOX_DEBUG)
							Log.d(TAG, "syncContacts  Nochange case ");

						synced++;
					} else if (!((dbContacts.getInt(dbContacts.getColumnIndex("raw_contacts_version")) == orig_raw_cur
									.getInt(orig_raw_cur
											.getColumnIndex("version")))
									&& (starred == orig_raw_cur
											.getInt(orig_raw_cur
													.getColumnIndex("starred")))))
					{

						CustomCursor mDataCursor = null;
						try {
							// Only the data rows of this one raw contact are fetched, through an
							// IN list holding its single source id.
							mDataCursor = mBridgeService.queryProvider(
									"Contacts",
									"DATA_CONTACTS", 
									cursorOwnerId,
									DataSyncConstants.ORI_DATA_PROJECTION,
									"raw_contact_id" + " IN (" + orig_raw_cur.getString(orig_raw_cur.getColumnIndex("_id")) +")",
									null,
									"raw_contact_id" + " ASC");	

							if (mDataCursor != null) {
								if(mDataCursor.moveToFirst()){
									/*Calculate Hash and then compare to update later on*/
									int mCurrentHashValue = computeHashValue(mDataCursor, orig_raw_cur.getString(orig_raw_cur.getColumnIndex("_id")));
									Log.d(TAG,"update check,RawContact_ID :"+contactId+" , mCurrentHashValue : "+mCurrentHashValue+" mPrevHashValue : "+dbContacts.getInt(dbContacts.getColumnIndex("raw_contacts_hash_value")));
									if((mCurrentHashValue != dbContacts.getInt(dbContacts.getColumnIndex("raw_contacts_hash_value"))) || (starred !=  orig_raw_cur.getInt(orig_raw_cur
											.getColumnIndex("starred")))){
										/* We have new data and so we will update them*/
										updateContact(orig_raw_cur,cursorOwnerId,contactId,mDataCursor, mCurrentHashValue);
										updates++; 
									}
								}
							}
						}catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (mDataCursor != null){
								mDataCursor.close();
							}
						}
					}
				}

					break;

				case RIGHT:

				{
					// Move Raw ID Container into delete List and break

					if (KNOX_DEBUG)
						Log.d(TAG, "syncContacts Right Case about to delete from CP/DB with original _id: ("
										+ dbContacts.getLong(dbContacts.getColumnIndex("_id_raw_original"))
										+ ")");

					int raw_id_container_Index = dbContacts
							.getColumnIndex("_id_raw_container");

					if (raw_id_container_Index == -1)
					{
						if (KNOX_DEBUG)
							Log.d(TAG,"syncContacts() Rorre.. Skipping case RIGHT delete contact... "
											+ "Raw Id Container Index  "
											+ raw_id_container_Index);
						break;
					}

					delIdList.add(dbContacts.getLong(raw_id_container_Index));
									
					// The 300th collected id triggers deleteContacts for those 300 ids, and the
					// list starts over; ids left at the end are deleted after the loop.
					if(delIdList.size()%300==0) {
						Log.d(TAG, "dELTE");
						deleteContacts(delIdList);
						if(delIdList.size() != 300) {
							Log.d(TAG,"delIdList size is not same");
						}
						delIdList.clear();
					}
					
					deletes++;
				}
				default:
				break;

				}
				if (shouldSync == false)
				{
					Log.d(TAG, "provider is null, breaking out of the for loop");
					break;
				}

			}
			
			Log.d(TAG, "delIdList.size()" + delIdList.size());
			if(delIdList.size() > 0) {
				Log.d(TAG, "handling remainder delete " + delIdList.size());
				deleteContacts(delIdList);
				delIdList.clear();
			}

			Log.d(TAG, "inserts(" + inserts + "), deletes(" + deletes
					+ "), updates(" + updates + "), synced(" + synced
					+ "), joined(" + joined + ")");

		} catch (Exception e)
		{
			e.printStackTrace();

		}
		finally
		{

			closeCursor(orig_raw_cur);
			closeCursor(dbContacts);
			if (PERFORMANCE_DEBUG) {
				Log.d(TAG, "syncContacts() completed");
			}
		}

	}
	
	/**
	 * Deletes raw contacts from the provider by container id, then the local rows with the same
	 * ids; each delete is tried once more if it removed nothing. Counts that differ from the list
	 * size are only logged. A list of [4, 8] gives the condition "_id IN (4,8)".
	 */
	public void deleteContacts(ArrayList<Long> list) {		
		int noOfDelete = mContext.getContentResolver().delete(DataSyncConstants.CON_RAW_CONTACTS_URI, "_id" + " IN "
				+ argsArrayToString(list), null);
		Log.d(TAG, " noOfDelete " +noOfDelete);
		if(noOfDelete < 1) {
			Log.e(TAG, "syncContacts Failed to delete from CP ");
			// Try once more with the same delete Query
			noOfDelete = mContext.getContentResolver().delete(DataSyncConstants.CON_RAW_CONTACTS_URI, "_id" + " IN "
					+ argsArrayToString(list), null);
			if(noOfDelete > 0) {
				Log.d(TAG, "syncContacts Entry deleted form CP on second attempt"+list.size()+", "+noOfDelete);
			}
			else {
				Log.e(TAG, "syncContacts Failed to Failed to  delete form CP ");
			}
		}

		int delLocalDB = contactsRcpDb.deleteContact("_id_raw_container"+" IN "+argsArrayToString(list));
		Log.d(TAG, " delLocalDB "+delLocalDB);
		if(delLocalDB < 1){
			Log.e(TAG, "syncContacts Failed to delete form local DB ");
			// Try once more with the same delete Query
			delLocalDB = contactsRcpDb.deleteContact("_id_raw_container"+" IN "+argsArrayToString(list));
			
			if(delLocalDB < 1) {
				Log.e(TAG, "syncContacts Failed to delete form local DB ");
			} else {
				Log.d(TAG, "syncContacts Entry deleted form local DB ");
			}
			
		}
		if(delLocalDB != noOfDelete || noOfDelete != list.size())
			Log.d(TAG, "deleteContacts size is unnormal"+list.size()+", "+noOfDelete+ "," +delLocalDB);
	}

	/**
	 * Brings one copied raw contact in line with the source. The raw contact's version and starred
	 * are written as the sync adapter, and the local version and hash are stored first. The source
	 * data rows are then joined with the local data records: local-only rows are deleted,
	 * source-only rows are inserted with the literal container raw id, and rows in both are
	 * updated when version and data hash changed.
	 */
	public void updateContact(CustomCursor mOrig_Raw_Cur, int mUserId, int mCont_Raw_Id, CustomCursor mOrig_Data_Cursor , int mHashValue){
		int mBackRefValue = 0 ;
		boolean isSystem_group = false;
		ContentValues mContentValues = new ContentValues();
		Cursor mDbDataCursor = null;
		//Initialize Array List to insert data
		ArrayList<Long> mDeleteDataIdList = new ArrayList<Long>();
		ArrayList<ContentProviderOperation> opsInsert = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> opsUpdate = new ArrayList<ContentProviderOperation>();

		//Extract contact original id
		int mOrig_Raw_Id = mOrig_Raw_Cur.getInt(mOrig_Raw_Cur.getColumnIndex("_id"));
		/*Used hash map for Data Id, If Needed*/
		RawContactInfo mInsertInfo = new RawContactInfo(mOrig_Raw_Id);
		mInsertInfo.setCont_Raw_Id(mCont_Raw_Id);
		//
		RawContactInfo mUpdateInfo = new RawContactInfo(mOrig_Raw_Id);
		mUpdateInfo.setCont_Raw_Id(mCont_Raw_Id);
		
		//Update the raw contact as the sync adapter.
		
		Uri conUri = DataSyncConstants.CON_RAW_CONTACTS_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").build();
		
		mContentValues.put("version", mOrig_Raw_Cur.getInt(mOrig_Raw_Cur.getColumnIndex("version")));
		mContentValues.put("starred", mOrig_Raw_Cur
				.getInt(mOrig_Raw_Cur.getColumnIndex("starred")));
		mContext.getContentResolver().update(conUri,mContentValues,"_id"+"=?", new String[]{String.valueOf(mCont_Raw_Id)});			

		mContentValues.clear();
		mContentValues.put("raw_contacts_version",mOrig_Raw_Cur.getInt(mOrig_Raw_Cur.getColumnIndex("version")));
		mContentValues.put("raw_contacts_hash_value", mHashValue);
		
		// Stored before the data steps, so a later failure in them does not make this contact look
		// changed again on the next sync.
		contactsRcpDb.updateContact(mContentValues, "_id_raw_container"+" =?", new String[]{String.valueOf(mCont_Raw_Id)});

		try{
			//Fetch the DataRecords from Local DB 
			mDbDataCursor = contactsRcpDb.getDataRecords(mOrig_Raw_Id,mCont_Raw_Id,mUserId);

			//Remove Stale data from the Contact Provider
			if(mDbDataCursor.getCount() == 0 ){
				Log.d(TAG,"UpdateContact , mDbDataCursor.getCount() == 0, Fota Case"+mUserId);
				opsInsert.add(ContentProviderOperation.newDelete(DataSyncConstants.CON_DATA_URI)
						.withSelection("raw_contact_id" + "=?",
								new String[] { String.valueOf(mCont_Raw_Id) }).build());
				//Increase the mBackRefValue
				mBackRefValue ++;
			}
			
			//Compare and check with
			CursorJoiner joiner = new CursorJoiner(mOrig_Data_Cursor,
					new String[] { "_id" },
					mDbDataCursor,
					new String[] { "data_id_original" });

			for (CursorJoiner.Result mResult : joiner){
				long mOrig_Data_Id;
				int mCurr_Data_Version;
				int mCurrHashValue;
				switch(mResult){
				// Local-only record: its container data id is collected and deleted after the
				// join.
				case RIGHT:
					/*Need to delete the DATAID of Contact*/
					//Add Data_ID to be deleted in the Data Structure
					mDeleteDataIdList.add(mDbDataCursor.getLong(mDbDataCursor.getColumnIndex("data_id_container")));
					break;
				case LEFT:
					//Values not in ORI DB add into insert Array List
					mOrig_Data_Id = mOrig_Data_Cursor.getLong(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[19]));
					// mBackRefValue is the index this insert takes in opsInsert, e.g. 1 when the
					// clearing delete is operation 0; afterwards it is set to opsInsert.size().
					insertData(opsInsert,mOrig_Data_Cursor,mCont_Raw_Id, mUserId,false);
					DataRecordInfo mDataRecordInfo1 = new DataRecordInfo(mOrig_Data_Id);
					mDataRecordInfo1.setData_Version(mOrig_Data_Cursor.getInt(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[20])));

					// for Data hash value
					mDataRecordInfo1.setDataBackRefValue(mBackRefValue);
					mDataRecordInfo1.setDataHashValue(computeDataHashValue(mOrig_Data_Cursor, mOrig_Data_Id));
					
					// A skipped system group membership added no insert: it gets no record.
					if (mBackRefValue < opsInsert.size()) mInsertInfo.addDataRecordInfo(mOrig_Data_Id,mDataRecordInfo1);
					//Increasing the backrefindex with respect to inserted data
					mBackRefValue = opsInsert.size();
					break;
				case BOTH:
					// if version dont match , Update operation to be called
					mOrig_Data_Id = mOrig_Data_Cursor.getLong(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[19]));
					mCurr_Data_Version = mOrig_Data_Cursor.getInt(mOrig_Data_Cursor	.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[20]));
					int mDb_Data_Version =mDbDataCursor.getInt(mDbDataCursor.getColumnIndex("data_version"));
					// A changed version with an unchanged data hash writes nothing.
					if (mCurr_Data_Version != mDb_Data_Version){
						Log.d(TAG,"UpdateContact mOrig_Data_Id : "+mOrig_Data_Id+" , mCurr_Data_Version :  "+mCurr_Data_Version+" , mDb_Data_Version : "+mDb_Data_Version);
						//Old Data is different which means Data has been updated.
						mCurrHashValue = computeDataHashValue(mOrig_Data_Cursor, mOrig_Data_Id);
						if(mDbDataCursor.getInt(mDbDataCursor.getColumnIndex("data_hash_value")) != mCurrHashValue ){
							// Add to Update Array LIst & add Data Info in Update RawContactInfo
							// Get Data from Local DB
							long mCont_Data_Id = mDbDataCursor.getLong(mDbDataCursor.getColumnIndex("data_id_container"));
							DataRecordInfo mDataRecordInfo = new DataRecordInfo(mOrig_Data_Id);
							mDataRecordInfo.setCont_Data_Id(mCont_Data_Id);
							mDataRecordInfo.setData_Version(mCurr_Data_Version);
							mDataRecordInfo.setDataHashValue(mCurrHashValue);
							mUpdateInfo.addDataRecordInfo(mOrig_Data_Id, mDataRecordInfo);

							String mimetype = mOrig_Data_Cursor.getString(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[0]));
							ContentProviderOperation.Builder builder_data = ContentProviderOperation
									.newUpdate(DataSyncConstants.CON_DATA_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build()); 									
							builder_data.withSelection("_id"+"=? AND "+"raw_contact_id"+"=?", 
									new String[] {String.valueOf(mCont_Data_Id) , String.valueOf(mCont_Raw_Id)});
							
							
							// Code to build ContentProvider Operation
							if ("vnd.android.cursor.item/photo".equals(mimetype))
							{
								builder_data.withValue("data14", mOrig_Data_Cursor.getString(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[15])));								//PhotoStorageID
								builder_data.withValue("data15", mOrig_Data_Cursor.getBlob(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[16])));										//Photo
							} else if("vnd.android.cursor.item/group_membership".equals(mimetype)) {
								int mOrg_Group_Id = Integer.parseInt(mOrig_Data_Cursor.getString(mOrig_Data_Cursor.getColumnIndex("data1")));
								if(groupSyncMap.get(mOrg_Group_Id) == null){
									isSystem_group = true;
								} else {
									builder_data.withValue("data1", groupSyncMap.get(mOrg_Group_Id));
								}
							} else {
								for (int i= 1; i < 16; i++){					
									if(("data15".equals(DataSyncConstants.ORI_DATA_PROJECTION[i+1])) &&(mOrig_Data_Cursor.getBlob(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[i+1])) != null) && (!shouldSkipForMimetype(mimetype))){
										builder_data.withValue("data" + i,mOrig_Data_Cursor.getBlob(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[i+1])));

									} else if ( mOrig_Data_Cursor.getString(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[i+1])) != null){
										builder_data.withValue("data" + i,mOrig_Data_Cursor.getString(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[i+1])));

									}
								}			
							}
							
							//Added separately so that if Some groups is set to PersonalGroup we will not add this in contacts
							if(isSystem_group){
								isSystem_group = false;			
								continue;
							}

							builder_data.withValue("is_primary", mOrig_Data_Cursor.getInt(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[1])));
							builder_data.withValue("is_super_primary", mOrig_Data_Cursor.getInt(mOrig_Data_Cursor.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[18])));
							opsUpdate.add(builder_data.build());
						}
					}
					break;
				default:
					break;
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(mDbDataCursor);
		}


		// Provider rows and local records of removed data are deleted by the same container id
		// list.
		if(mDeleteDataIdList.size()>0){
			String mDeleteList = argsArrayToString(mDeleteDataIdList);
			mContext.getContentResolver().delete(DataSyncConstants.CON_DATA_URI, "_id"+ " IN " + mDeleteList, null);
			contactsRcpDb.deleteData("data_id_container" + " IN " + mDeleteList);
			Log.d(TAG,"Delete data DATA_RAW_ID_CONTAINER IN :" + mDeleteList);
		}

		//Check if Insert is zero 
		if(mBackRefValue != 0){
			try {
				//Get Content URi's MApping from RawContact Info
				ContentProviderResult[] mCpr = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, opsInsert);
				contactsRcpDb.beginTransaction();
				for (Map.Entry<Long,DataRecordInfo> mDataEntry : mInsertInfo.getDataRecordInfoMap().entrySet()) {
					DataRecordInfo mTempDataRecordInfo = mDataEntry.getValue();
					// Each inserted record's container id is read from the batch result at its
					// stored index, then saved in the local DB inside one transaction.
					long mCont_Data_Id = ContentUris.parseId(mCpr[mTempDataRecordInfo.getDataBackRefValue()].uri);
					mTempDataRecordInfo.setCont_Data_Id(mCont_Data_Id);
					contactsRcpDb.insertData(mInsertInfo.getOrig_Raw_Id(), 
							mInsertInfo.getCont_Raw_Id(),
							mTempDataRecordInfo.getOrig_Data_Id(), 
							mTempDataRecordInfo.getCont_Data_Id(),
							mTempDataRecordInfo.getData_Version(),
							mTempDataRecordInfo.getDataHashValue(),
							mUserId);
					Log.d(TAG,"Data Insert  Orig_Data_Id : "+mTempDataRecordInfo.getOrig_Data_Id()+" ,Cont_Data_Id : "+ mTempDataRecordInfo.getCont_Data_Id() + " , Data_Version : "+ mTempDataRecordInfo.getData_Version() + " , DataHashValue : "+mTempDataRecordInfo.getDataHashValue());
				}
				contactsRcpDb.setTransactionSuccessful();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}finally{
				//Clear op data structure
				opsInsert.clear();
				contactsRcpDb.endTransaction();
			}
		}

		//Update the OPEration in the Local DB
		if(mUpdateInfo.getDataRecordInfoMap().size() > 0 ) {
			try {
				mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, opsUpdate);
				contactsRcpDb.beginTransaction();
				for (Map.Entry<Long,DataRecordInfo> mDataEntry : mUpdateInfo.getDataRecordInfoMap().entrySet()) {		
					DataRecordInfo mTempDataRecordInfo = mDataEntry.getValue();
					mContentValues.clear();
					mContentValues.put("data_hash_value", mTempDataRecordInfo.getDataHashValue());
					mContentValues.put("data_version", mTempDataRecordInfo.getData_Version());

					contactsRcpDb.updateData(mContentValues, "data_raw_id_container" + " =? AND "+"data_id_container"+" =? AND "+"data_persona_id"+" =? ", new String[]{Long.toString(mUpdateInfo.getCont_Raw_Id()),Long.toString(mTempDataRecordInfo.getCont_Data_Id()),Integer.toString(mUserId)});
					Log.d(TAG,"Data update  Orig_Data_Id : "+mTempDataRecordInfo.getOrig_Data_Id()+" ,Cont_Data_Id : "+ mTempDataRecordInfo.getCont_Data_Id() + " , Data_Version : "+ mTempDataRecordInfo.getData_Version() + " , DataHashValue : "+mTempDataRecordInfo.getDataHashValue());
				}
				contactsRcpDb.setTransactionSuccessful();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}finally{
				contactsRcpDb.endTransaction();
			}
		}

	}

	/**
	 * Creates the account for a user once and remembers its URI in shared preferences under the
	 * user id, e.g. key "10"; later calls find the key and do nothing. Returns false only when the
	 * account insert failed, in which case nothing is stored and the next call tries again.
	 */
	private synchronized boolean addNewAccountIfRequired(int userOrPersonaId) {

		boolean retval = true;

		if ((mAccountsSharedPreferences == null) || (mAccountsSharedPrefsEditor == null)) {
		    Log.d(TAG, "initialzing the shared prefs");
		    mAccountsSharedPreferences = mContext.getSharedPreferences("created_accounts_uris_per_persona_shared_prefs", Context.MODE_PRIVATE);
		    mAccountsSharedPrefsEditor = mAccountsSharedPreferences.edit();
		}

		String userOrPersonaIdStr = String.valueOf(userOrPersonaId);

		String uriStr = mAccountsSharedPreferences.getString(userOrPersonaIdStr,null);

		if (uriStr != null) {
			 if (KNOX_DEBUG) {
				 Log.d(TAG,
						"DataSyncService.addNewAccountIfRequired(): account found for the userOrPersonaId: "
								                     + userOrPersonaIdStr + "; uri = "	+ uriStr);
			 }

		} else {

			Uri accountUri = addNewAccount(userOrPersonaIdStr);
			if (accountUri != null) {

				// Save the existence data
			    mAccountsSharedPrefsEditor.putString(userOrPersonaIdStr,
						accountUri.toString());
				mAccountsSharedPrefsEditor.commit();
				mAccountsSharedPrefsEditor.commit();
				mAccountsSharedPrefsEditor.commit();

				if (KNOX_DEBUG) {
				    Log.d(TAG,"DataSyncService new Account Added during addNewAccountIfRequired(): "
							+ accountUri.toString());
				}
				if (KNOX_DEBUG) {
				    Log.d(TAG,"DataSyncService new Account Added during addNewAccountIfRequired() Id is  = "
							+ ContentUris.parseId(accountUri));
				}

			} else {
				//The account could not be created in the contacts.

				if (KNOX_DEBUG) {
					Log.d(TAG,
							"DataSyncService.addNewAccountIfRequired(): account not exists; uri = null; cannot create account for the userOrPersonaId: "
									+ userOrPersonaIdStr);
				}
				retval = false;
			}

		}

		return retval;

	}

	/**
	 * Inserts the account row for the user id string, with knox name and type for a persona and
	 * personal ones otherwise. A successful insert also broadcasts a true flag through
	 * sendPolicyChangeToContact. Returns null if the id is not a number or the insert throws.
	 */
	private Uri addNewAccount(String userPersonaId) {
		if (KNOX_DEBUG) {
            Log.d(TAG, "addNewAccount() called");
        }
		if (PERFORMANCE_DEBUG) {
			Log.d(TAG, "addNewAccount() called");
		}

		int userPersonaIdInt = -1;
		try {
			userPersonaIdInt = Integer.parseInt(userPersonaId);
		} catch (Exception e) {
		    Log.d(TAG, "addNewAccount() NumberFormatException" + e.getMessage());
		    return null;
		}

		boolean isPersona = mPm.exists(userPersonaIdInt);
		final ContentValues values = new ContentValues();
		values.clear();

		if (isPersona) {
			/**
			 * Create new account type for the given cursor owner. Persona name
			 * based policy.
			 */
			String knoxAccountType = createOrGetAccountTypeForKnox(userPersonaIdInt);
			if (KNOX_DEBUG) {
                Log.d(TAG, " addNewAccount() knoxAccountType = " + knoxAccountType + " for user = " + userPersonaIdInt);
            }
			values.put("account_name", "vnd.sec.contact.phone_knox" + userPersonaId);
			values.put("account_type", knoxAccountType);
		} else {
			values.put("account_name", "vnd.sec.contact.phone_personal"+userPersonaId);
			values.put("account_type","vnd.sec.contact.phone_personal");    
		}
		Uri result = null;
		try {
			result = mContext.getContentResolver().insert(DataSyncConstants.CON_ACCOUNTS_URI, values); 
			if (KNOX_DEBUG) {
                Log.d(TAG, "init_AddAccount Completed");
            }
			if (PERFORMANCE_DEBUG) {
				Log.d(TAG, "init_AddAccount() completed");
			}
			sendPolicyChangeToContact(userPersonaIdInt, 1);
		} catch (Exception e) {
			Log.d(TAG, "DataSyncService Exception during addNewAccount()=" + Log.getStackTraceString(e));
			result = null;
		}

		return result;
	}

	/**
	 * Returns the stored account type of a persona, choosing and storing one on first use; returns
	 * null for a non-persona or when mPm is missing. The choice is kept in preferences under the
	 * persona id, so it stays fixed even if the persona's name changes later.
	 */
	public String createOrGetAccountTypeForKnox(int userPersonaIdInt) {
		String knoxAccountType = null;
		if (mPm != null) {
			boolean isPersona = mPm.exists(userPersonaIdInt);
			if (!isPersona) {
				if (KNOX_DEBUG) {
				    Log.d(TAG, " createOrGetAccountTypeForKnox isPersona = " + isPersona + " returning ...");
				}
				return null;
			}
			if(mAccountTypeSP == null) {
				mAccountTypeSP = mContext.getSharedPreferences("created_accounts_type_per_persona_shared_prefs", Context.MODE_PRIVATE);
			}
			mAccountTypeSPEditor = mAccountTypeSP.edit();
			knoxAccountType = mAccountTypeSP.getString(Integer.toString(userPersonaIdInt), null);
			if (knoxAccountType != null) {
				if (KNOX_DEBUG) {
					Log.d(TAG,	"DataSyncService.createOrGetAccountTypeForKnox(): account type found for the userOrPersonaId: "
							+ userPersonaIdInt + "; uri = "	+ knoxAccountType);
				}
			} else {
				String accTypeStr = getAvailableAccountType(userPersonaIdInt);
				if (KNOX_DEBUG) {
				    Log.d(TAG, " accTypeStr returned  = " + accTypeStr + " for persona = " + userPersonaIdInt);
				}
				if (accTypeStr != null) {
					mAccountTypeSPEditor.putString(Integer.toString(userPersonaIdInt), accTypeStr);
					mAccountTypeSPEditor.commit();
					knoxAccountType = accTypeStr;
				} else {
					if (KNOX_DEBUG) {
					    Log.d(TAG, " createOrGetAccountTypeForKnox accTypeStr is null ");
					}
					knoxAccountType = null;
				}
			}

		} else {
			if (KNOX_DEBUG) {
			    Log.d(TAG, " createOrGetAccountTypeForKnox mPm is null returning ...");
			}
		}
		return knoxAccountType;
	}

	// Account type is chosen from the persona's user name
	private String getAvailableAccountType(int personaId){
		// The persona's user name picks the type: exactly "KNOX" gives the base knox type, any
		// other name the "knox2" type, and a null name "<DUMMY>".
		PersonaInfo pInfo = mPm.getPersonaInfo(personaId);
		UserInfo ui = mUm.getUserInfo(pInfo.id);
		String personaName = ui.name;

		if(personaName == null ) {
			personaName = "<DUMMY>";
		} else {
			if(personaName.equals("KNOX")) {
				personaName = "vnd.sec.contact.phone_knox";
			} else {
				personaName = "vnd.sec.contact.phone_knox2";			
			}
		}
		return personaName;
	}

	// ************************Cursor Maintenance**************************
	
	void closeCursor(Cursor cursor) {
		// Errors while closing are ignored, so callers can use this in finally blocks on any
		// cursor, including null.
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	// ************************MDM Support**************************
	boolean deleteGroupForPersona(int personaID) {
		// Deletes provider groups under the persona's account name and, only if some were deleted,
		// its local group rows. The knox name is used only while isPersonaExists still lists the
		// persona; otherwise the personal name is used. Returns true only when both deletes
		// removed rows.
		String accountName=null;
		boolean result = false;
		if(mPm != null) {
			boolean isPersona = isPersonaExists(personaID);
			if (isPersona) {
				accountName = "vnd.sec.contact.phone_knox" + personaID;
			} else {
				accountName = "vnd.sec.contact.phone_personal"+ personaID;
			}
		} else {
			if(KNOX_DEBUG) {
				Log.d(TAG, " deleteGroupForPersona mPm is null returning ...");
			}
			return false;
		}

		if(KNOX_DEBUG) {
			Log.d(TAG, " deleteGroupForPersona : Need to delete Group for deleted personaID : " + personaID);
		}

		try {
			ContentResolver cr = mContext.getContentResolver();
			int noDeleted= cr.delete(DataSyncConstants.CON_GROUP_URI, "account_name" + "=?", new String[]{accountName});
			if(noDeleted >= 1 ) {
				if(KNOX_DEBUG) {
					Log.d(TAG, " deleteGroupForPersona Group delete successful from Contacts cp ");
					Log.d(TAG,"deleteGroupForPersona deleting to local db  group with personaID "+ personaID);
				}		

				if(contactsRcpDb.deleteGroup("groups_persona_id"+"="+personaID) <= 0) {
					if(KNOX_DEBUG) {
						Log.d(TAG, " deleteGroupForPersona Deleting group failed for local db ");
					}
				} else {

					if(KNOX_DEBUG)
						Log.d(TAG, " deleteGroupForPersona Deleted group successfully from local db ");
					result = true;
				}

			} else {
				if(KNOX_DEBUG) {
					Log.d(TAG, " deleteGroupForPersona Failed to delete group from Contact Provider");
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	boolean deleteContactForPersona(int personaID) {

		// Deletes the persona's copied raw contacts as sync adapter, in chunks of ids taken from
		// the local DB; for example, 230 ids go as 100, 100 and 30. Whatever is left under the
		// account name is deleted afterwards. Local rows are removed only if the last chunk
		// deleted something, because noOfDelete holds only that chunk's count.
		long startTime = System.currentTimeMillis();
		Log.d(TAG, " deleteContactForPersona starts ");
		int MAX_DELETE = 100;

		boolean isPersona;
		boolean result = false;

		if(KNOX_DEBUG) {
			Log.d(TAG, " deleteContactForPersona : Need to delete Contact for deleted personaID : " + personaID);
		}
		String accountName = null;	
		try{
			if(mPm != null) {
				isPersona = isPersonaExists(personaID);
				if (isPersona) {
					accountName = "vnd.sec.contact.phone_knox" + personaID;
				} else {
					accountName = "vnd.sec.contact.phone_personal"+ personaID;
				}
			}


			Uri conUri = DataSyncConstants.CON_RAW_CONTACTS_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true").build();

			ArrayList<Long> ids = contactsRcpDb.getRawTableId(personaID); 
			int noOfDelete = 0;

			if(ids != null)
			{
				for(int i=0; i<ids.size(); i+=MAX_DELETE)
				{
					StringBuilder idsBuilder= new StringBuilder();
					int count = MAX_DELETE<(ids.size()-i)?MAX_DELETE:(ids.size()-i);
					Log.d(TAG,"count "+count);

					// Builds the id list in the form " ( 4 , 8 ) " for the IN condition.
					for (int j = 0; j < count; j++){

						if (j == 0){
							idsBuilder.append(" ( ");
						} else {
							idsBuilder.append(" , ");
						}

						long rawId = ids.get(i+j);
						idsBuilder.append(rawId);

					}

					idsBuilder.append(" ) ");
					long startDeletionTime = System.currentTimeMillis();
					Log.d(TAG," start deleting from contacts DB ");

					// The account-name condition limits each chunk to rows of this persona's
					// account.
					noOfDelete = mContext.getContentResolver().delete(conUri,"_id" + " in " +  idsBuilder.toString() + " AND "+ ContactsContract.RawContacts.ACCOUNT_NAME + "=?", new String[]{accountName});
					Log.d(TAG, " deletion from the DB took " + (System.currentTimeMillis() - startDeletionTime) + " miliseconds ");
					Log.d(TAG," noOfDelete "+noOfDelete);
				}
			}

			// Catches rows under the account that the local DB did not list.
			int staleData = mContext.getContentResolver().delete(conUri, ContactsContract.RawContacts.ACCOUNT_NAME + "=?", new String[]{accountName});
			Log.d(TAG,"if any staleData "+staleData);
			Log.d(TAG," deleteContactForPersona ends after " + (System.currentTimeMillis() - startTime)+ " milliseconds");

			if(noOfDelete >= 1)
			{
				if(KNOX_DEBUG)
					Log.d(TAG,"deleteContactForPersona Entry deleted form CP, now deleteing local db entry ");

				Log.d(TAG, " deletion of local DB starts ");
				startTime = System.currentTimeMillis();
				// One local delete by persona id removes all of that persona's contact rows at
				// once.
				int deleteLocalDB = contactsRcpDb.deleteContact("raw_contacts_persona_id"+"="+personaID);
				Log.d(TAG," no of deletion from local RCP DB " + deleteLocalDB);
				Log.d(TAG, " deletion of local DB ends after " + (System.currentTimeMillis() - startTime)+ " milis");


				if(deleteLocalDB < 1)
				{
					if(KNOX_DEBUG)
						Log.e(TAG, "deleteContactForPersona Failed to delete form local DB ");
				} else {
					result = true;
					if(KNOX_DEBUG)
						Log.d(TAG, "deleteContactForPersona Entry deleted form local DB ");
				}

			}
			else
			{
				if(KNOX_DEBUG)
					Log.e(TAG, "deleteContactForPersona Failed to delete from CP ");
			}


		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Removes the persona's account row by name; returns true when at least one row went.
	 */
	boolean deleteAccountForPersona(int personaID) {
		boolean result = false;
		String accountName = null;	

		if(mPm != null) {
			boolean isPersona = isPersonaExists(personaID);
			if (isPersona) {
				accountName = "vnd.sec.contact.phone_knox" + personaID;
			} else {
				accountName = "vnd.sec.contact.phone_personal"+ personaID;
			}
		} else {
			if(KNOX_DEBUG) {
				Log.d(TAG, " deleteGroupForPersona mPm is null returning ...");
			}
			return false;
		}

		if(KNOX_DEBUG) {
			Log.d(TAG, " deleteAccountForPersona : Need to delete Account for deleted personaID : " + personaID);
		}

		try{

			int noOfDelete = mContext.getContentResolver().delete(DataSyncConstants.CON_ACCOUNTS_URI, "account_name" + "=?", new String[]{accountName});
			if(KNOX_DEBUG)
				Log.d(TAG, " deleteAccountForPersona noOfDelete = "+noOfDelete + " accountName = "+ accountName);			
			if(noOfDelete >= 1 )
			{
				if(KNOX_DEBUG) {
					Log.d(TAG, " deleteAccountForPersona Account deleted form CP ");
				}
				result = true;
			}
			else
			{
				if(KNOX_DEBUG)
					Log.d(TAG, " deleteAccountForPersona noOfDelete = " + noOfDelete);
				if(KNOX_DEBUG) {
					Log.d(TAG, "deleteAccountForPersona Failed to delete Account form CP ");
				}
			}

		}catch(Exception e)
		{
			Log.e(TAG," deleteAccountForPersona : Exception while deleting Account "+e+" :: "+ e.getMessage() +" :: "+e.toString());
		}

		return result;
	}

	/**
	 * Removes both preference entries for the persona, so a later sync creates the account and
	 * type afresh. It also clears the first-time flags so the next sync re-copies in full: both of
	 * them in a non-owner user, and in user 0 only the flag whose table has no rows left.
	 */
	boolean deleteSharedPrefsForPersona(int personaID) {
		boolean result = true;
		if(KNOX_DEBUG) 
			Log.d(TAG, " deleteSharedPrefsForPersona : Need to delete SP for deleted personaID : " + personaID);

		try {
			if ((mAccountsSharedPreferences == null)) {
				mAccountsSharedPreferences = mContext.getSharedPreferences("created_accounts_uris_per_persona_shared_prefs", Context.MODE_PRIVATE);
			}
			mAccountsSharedPrefsEditor = mAccountsSharedPreferences.edit();
			mAccountsSharedPrefsEditor.remove(String.valueOf(personaID));
			mAccountsSharedPrefsEditor.commit();

			if(mAccountTypeSP == null) {
				mAccountTypeSP = mContext.getSharedPreferences("created_accounts_type_per_persona_shared_prefs", Context.MODE_PRIVATE);
			}
			mAccountTypeSPEditor = mAccountTypeSP.edit();
			mAccountTypeSPEditor.remove(String.valueOf(personaID));
			mAccountTypeSPEditor.commit();
            if (UserHandle.myUserId() != 0) {
            	//Knox case if knox is deleted set this preference to false
            	setFirstTimePreference(FIRSTTIME_GROUP,false);
            	setFirstTimePreference(FIRSTTIME_RAWCONTACT,false);
            } else {
            	//Check the record counts in the local DB
            	//and change the preferences accordingly 
            	int con_raw_count = contactsRcpDb.getTotalNoOfRecords("RAW_CONTACTS_SYNC_TABLE");
            	int group_raw_count = contactsRcpDb.getTotalNoOfRecords("CONTACTS_GROUP_SYNC_TABLE");
            	if(con_raw_count == 0) {
            		setFirstTimePreference(FIRSTTIME_RAWCONTACT,false);
            	}
            	if(group_raw_count == 0) {
            		setFirstTimePreference(FIRSTTIME_GROUP,false);
            	}
            	Log.d(TAG, "No. Of Records from LocalDB con_raw_count: "+con_raw_count+" ,group_raw_count: "+group_raw_count );
            }
            result = true;
		} catch (Exception e) {
			result = false;
			Log.e(TAG, " deleteSharedPrefsForPersona : Exception while deleting SP  "+e);
		}

		return result;
	}

	private static final String START_LIST = "("; 
	private static final String END_LIST = ")";
	private static final String COMMA = ",";

	/**
	 * Formats ids as a SQL list: [3, 7, 9] gives "(3,7,9)" and an empty list gives "()".
	 */
	private String argsArrayToString(List<Long> list)
	{
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(START_LIST);
		int Count = list.size();

		for (int i = 0; i < Count; i++)
		{
			sBuilder.append(list.get(i).toString());
			if (i < Count - 1)
			{
				sBuilder.append(COMMA);
			}
		}

		sBuilder.append(END_LIST);

		return sBuilder.toString();
	}

	/**
	 * True when the id is among the personas returned by getPersonas(false).
	 */
	private boolean isPersonaExists(int personaID) {
		boolean found = false;
		List<PersonaInfo> personaInfos = mPm.getPersonas(false);
		if (personaInfos != null) {
			for (PersonaInfo personaInfo : personaInfos) {
				Log.d(TAG, "----- Found persona - " + personaInfo.id);
				if (personaInfo.id == personaID) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Returns true only for the event mimetype, so in insertData and updateContact an event's
	 * data15 is copied as a string rather than a blob.
	 */
	private boolean shouldSkipForMimetype(String mimetype) {

		CscFeature cscfeature=CscFeature.getInstance();
		String holidayString=cscfeature.getString("CscFeature_Calendar_EnableLocalHolidayDisplay");

		if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
				.equals(mimetype)) {
			return true;
		}
		return false;
	}

	private void removeFromQueue(Queue<String> queue, String request) {
		// Only the head is removed, and only when it is this request. The service stops once both
		// queues are empty, including queues other than this one.
		if(queue.peek() != null && queue.peek().equals(request)) {
			Log.d(TAG," removing from the queue "+request);
			queue.remove();
		}

		if(queueOne.isEmpty() && queueTwo.isEmpty()) {
			// no more requests left in the queues
			Log.d(TAG, " both queues are empty stopping service");
			stopSelf();
		} else {
			Log.d(TAG, "Both queues are not empty so not stopping service");
			Log.d(TAG, " queueone values " + queueOne + " queuetwo value "+ queueTwo);
		}
	}

	private void changeSyncState(ConcurrentLinkedQueue<String> queue, int user_id, String state) {
		// For example, user 10 with "false" sets "sync_state10" to "false", which the sync loops
		// check between rows.
		syncStateValueMap.put(SYNC_STATE + user_id, state);
	}

	/**
	 * Runs the delete on its own thread; the request must already be the head of the queue.
	 */
	private void startDeletingProcess(final ConcurrentLinkedQueue<String> queue,final int user_id) {
		Log.d(TAG, "startDeletingProcess for user "+user_id);
		Thread deleteThread = new Thread() {
			@Override
			public void run() {
				Log.d(TAG, " start delete thread");
				performDelete(queue, user_id);
			}
		};
		deleteThread.start();
	}

	/**
	 * Runs on the delete thread or on a thread chained from onTaskComplete: removes the data,
	 * takes the head off the queue, then chains the next request for the same user.
	 */
	private void performDelete(ConcurrentLinkedQueue<String> queue, int user_id) {
		Log.d(TAG, "running delete thread..");
		deletePersonaData(user_id);
		removeFromQueue(queue, "DELETE_USER"+user_id);
		onTaskComplete(queue, user_id, "DELETE_USER"+user_id);
	}

	/**
	 * Returns true if the user id appears as a key in the account preferences, i.e. an account was
	 * created for it here. Keys that are not numbers are skipped with a warning.
	 */
	private boolean checkIfDeletionIsRequired(int user) {
		int syncedUserId;
		if ((mAccountsSharedPreferences == null)) {
			mAccountsSharedPreferences = mContext.getSharedPreferences("created_accounts_uris_per_persona_shared_prefs", Context.MODE_PRIVATE);
		}

		Map<String, ?> syncedUsers = mAccountsSharedPreferences.getAll();
		for(Map.Entry<String,?> entry : syncedUsers.entrySet()){
			Log.d(TAG, " user whose data is synced in this user = "+ entry.getKey() );
			try{	
				syncedUserId = Integer.parseInt(entry.getKey());
				if(syncedUserId == user)
					return true;

			}catch(NumberFormatException nfe) {
				Log.w(TAG," NumberFormatException  = "+nfe);
			}
		}
		return false;
	}

	/**
	 * Keeps a user's requests in one queue. A queue already holding this user's work is reused;
	 * otherwise an empty queue is taken, and when both are busy with other users queue two is
	 * used. For example, with queue one holding "DO_SYNC10" and queue two empty, a request for 10
	 * goes to queue one and a request for 11 to queue two.
	 */
	private void setQueueVariableForWhichQueueToUse(int user_id) {
		/**
		 * If both the queues are empty - its first sync request of the user from another user
		 * we should add request to the queue one
		 */

		if(queueOne.isEmpty()) {
			Log.d(TAG, " q1 empty");
			if(queueTwo.isEmpty()) { 
				useQueueOne = true;
				useQueueTwo = false;
			} else { //only Queue one is empty
				if(queueTwo.contains("DO_SYNC"+user_id) || queueTwo.contains("DELETE_USER"+user_id)) {
					useQueueTwo = true; // if Queue two has same user processing data, we should add the request to queue two
					useQueueOne = false;
				} else {
					/**
					 * Queue two holds other users' work,
					 * so add the request to empty queue one
					 */
					useQueueOne = true;
					useQueueTwo = false;
				}	
			}
		} else { 
			if(queueTwo.isEmpty()) {
				Log.d(TAG, " q2 empty");
				/** If queue one has this user's job, the request is also added to queue one
				 */
				if(queueOne.contains("DO_SYNC"+user_id) || queueOne.contains("DELETE_USER"+user_id)) {
					useQueueOne = true;
					useQueueTwo = false;
				} else {
					/**
					 * Queue one holds other users' work,
					 * so add the request to empty queue two
					 */
					useQueueTwo = true;
					useQueueOne = false;

				}
			} else {
				// both the queue has some user waiting to be processed or some process is running
				if(queueOne.contains("DO_SYNC"+user_id) || queueOne.contains("DELETE_USER"+user_id)) {
					/**
					 * The user's work is in queue one, so use queue one
					 */
					useQueueOne = true;
					useQueueTwo = false;
				} else {
					useQueueTwo = true; 
					useQueueOne = false;
				}
			}
		}
		Log.d(TAG, " value of q1 "+ useQueueOne + " and q2 " + useQueueTwo);

	}

	/**
	 * After the finished head is removed, runs the new head on the current thread only if it is a
	 * delete or sync for the same user. Each run can chain another, so one thread serves a
	 * sequence of requests for that user.
	 */
	private void onTaskComplete(ConcurrentLinkedQueue<String> queue, int user, String request) {
		Log.d(TAG, "onTaskComplete queue " + queue);
		if(queue.peek() != null && queue.peek().equals("DELETE_USER"+user)) {
			performDelete(queue, user);
		} else if(queue.peek() != null && queue.peek().equals("DO_SYNC"+user)) {
			performSync(queue,user);
		}
	}
	
	
	//Raw Contact Insert Related code goes here
	
	public static class RawContactInfo{
		
		/**
		 * Record for one source raw contact: container id, version, index of its insert in the
		 * batch, content hash, and its data records keyed by source data id.
		 */
		private HashMap<Long,DataRecordInfo> mDataRecordInfoMap;
		private long mOrig_Raw_Id ,mCont_Raw_Id ;
		private int mRaw_Version,mRawBackRefValue,mHashValue;
		
		public RawContactInfo(long mOrig_Raw_Id ){
			
			mDataRecordInfoMap = new HashMap<Long, DataRecordInfo> ();
			this.mOrig_Raw_Id = mOrig_Raw_Id;
		}
		public long getOrig_Raw_Id() {
			return mOrig_Raw_Id;
		}
		
		public long getCont_Raw_Id() {
			return mCont_Raw_Id;
		}
		
		public void setCont_Raw_Id(long mCont_Raw_Id) {
			this.mCont_Raw_Id = mCont_Raw_Id;
		}
		
		public int getRaw_Version() {
			return mRaw_Version;
		}
		
		public void setRaw_Version(int mRaw_Version) {
			this.mRaw_Version = mRaw_Version;
		}
		
		public int getRawBackRefValue() {
			return mRawBackRefValue;
		}
		
		public void setRawBackRefValue(int mRawBackRefValue) {
			this.mRawBackRefValue = mRawBackRefValue;
		}
		
		public int getHashValue() {
			return mHashValue;
		}

		public void setHashValue(int mHashValue) {
			this.mHashValue = mHashValue;
		}

		public HashMap<Long, DataRecordInfo> getDataRecordInfoMap() {
			return mDataRecordInfoMap;
		}

		public void addDataRecordInfo(Long mData_Id, DataRecordInfo mDataRecordInfo) {
			this.mDataRecordInfoMap.put(mData_Id, mDataRecordInfo);
		}
	}

	/**
	 * Record for one data row: source and container ids, source version, index of its insert in
	 * the batch results, and its hash.
	 */
	public static class DataRecordInfo{
		private long mOrig_Data_Id,mCont_Data_Id;
		private int mData_Version, mDataBackRefValue, mDataHashValue;
		
		public DataRecordInfo(long mOrig_Data_Id ){
			this.mOrig_Data_Id = mOrig_Data_Id;
		}
		public long getOrig_Data_Id() {
			return mOrig_Data_Id;
		}
		
		public long getCont_Data_Id() {
			return mCont_Data_Id;
		}

		public void setCont_Data_Id(long mCont_Data_Id) {
			this.mCont_Data_Id = mCont_Data_Id;
		}
		public int getData_Version() {
			return mData_Version;
		}
		
		public void setData_Version(int mData_Version) {
			this.mData_Version = mData_Version;
		}
		public int getDataHashValue() {
			return mDataHashValue;
		}
		public void setDataHashValue(int mDataHashValue) {
			this.mDataHashValue = mDataHashValue;
		}
		public int getDataBackRefValue() {
			return mDataBackRefValue;
		}
		public void setDataBackRefValue(int mDataBackRefValue) {
			this.mDataBackRefValue = mDataBackRefValue;
		}
	}
	
	// Getter and setter check on SharedPReferences
	private void setFirstTimePreference(String firstTimePref, boolean value){
		Log.d(TAG,"setFirstTimePreference , firstTimePref :"+ firstTimePref+" , value :"+value);
		// Flags live in the "firsttimepref" file and are written with commit, so the next doSync
		// reads the new value.
		SharedPreferences firstTimePreferences = mContext.getSharedPreferences("firsttimepref", Context.MODE_PRIVATE);
	    SharedPreferences.Editor firstTimeEditor = firstTimePreferences.edit();
	    firstTimeEditor.putBoolean(firstTimePref, value);
	    firstTimeEditor.commit();
	}
	
	private boolean getFirstTimePreference(String firstTimePref){
		Log.d(TAG,"getFirstTimePreference , firstTimePref : "+firstTimePref);
		SharedPreferences firstTimePreferences = mContext.getSharedPreferences("firsttimepref", Context.MODE_PRIVATE);
		// A missing flag reads as false, which selects the full re-copy.
		return firstTimePreferences.getBoolean(firstTimePref, false);	
	}
	
	//Function to compute HashValue & Protocol Changes
	private int computeHashValue(CustomCursor mOrig_Data_Cursor, String mRaw_Contact_ID){
		// Returns -1 when the cursor is null or empty or the id is null.
		int mHashValue = -1;
		int mSequenceChecksum = 1234;
		if(mOrig_Data_Cursor != null && mOrig_Data_Cursor.moveToFirst() && mRaw_Contact_ID != null) {
			int mNoOfColumns = mOrig_Data_Cursor.getColumnCount();
			
			mHashValue = 0x12345678 ^ ( (mRaw_Contact_ID.hashCode() ) <<3  ); 
			do{
				if(mOrig_Data_Cursor.getCount() == 0 )
					break;

				// Every column from 1 to the last is folded in for every row, and the multiplier
				// grows across rows. With 21 columns, the first row uses 1235 to 1254 and the
				// second starts at 1255, so both column order and row order change the result.
				for ( int i = 1; i < mNoOfColumns; i++){
					++mSequenceChecksum;
					if(!mOrig_Data_Cursor.isNull(i)){
						if(mOrig_Data_Cursor.getType(i) != Cursor.FIELD_TYPE_BLOB){
							// String case
							mHashValue ^= (mOrig_Data_Cursor.getString(i).hashCode()*mSequenceChecksum);
						} else {
							// binary blob is convert to base64 string to use
							// as the hash data.
							mHashValue ^= (Base64.encodeToString(mOrig_Data_Cursor.getBlob(i), Base64.DEFAULT).hashCode()*mSequenceChecksum);
						}
					}
				}
			}while(mOrig_Data_Cursor.moveToNext());
		}

		Log.d(TAG,"computeHashValue , Raw_contact_id :"+mRaw_Contact_ID+" , Hash_Value : "+mHashValue);
		return mHashValue;
	}
	
	private int computeDataHashValue(CustomCursor mOrig_Data_Cursor, Long mOrig_Data_Id){
		// The multiplier starts at 123, so column 1 is multiplied by 124 and column 18 by 141.
		// Only the current row is read, and the cursor is not moved.
		int mDataSeqChecksum = 123;
		int mDataHashValue = 0x12345678 ^ ((Long.toString(mOrig_Data_Id).hashCode())<<3);
		for (int k = 1; k < 19; k++) {
			mDataSeqChecksum++;
			if (!mOrig_Data_Cursor.isNull(k)) {
				if (mOrig_Data_Cursor.getType(k) != Cursor.FIELD_TYPE_BLOB) {
					// String case
					mDataHashValue ^= (mOrig_Data_Cursor.getString(k).hashCode()*mDataSeqChecksum);
				} else {
					// binary blob is convert to base64 string to use
					// as the hash data.
					mDataHashValue ^= (Base64.encodeToString(mOrig_Data_Cursor.getBlob(k), Base64.DEFAULT).hashCode()*mDataSeqChecksum);
				}
			}
		}
		
		Log.d(TAG,"computeDataHashValue2, mOrig_Raw_Id : "+mOrig_Data_Cursor.getInt(mOrig_Data_Cursor.getColumnIndex("_id"))+" , mOrig_Data_Id : "+mOrig_Data_Id+" , mHashValue : "+mDataHashValue);
		return mDataHashValue;
	}
	
	/**
	 * Lets other code fill or empty the same map that applyBatchRawContacts and insertLocalDB
	 * read.
	 */
	public void addRawContactInfo(long mOrig_raw_Id, RawContactInfo mRawContactInfo) {
		mRawContactInfoMap.put(mOrig_raw_Id, mRawContactInfo);
	}
	
	public void clearRawContactInfoMap() {
		mRawContactInfoMap.clear();
	}

}
