/*
 * Runs as a started Android service that copies calendar events and tasks from another user or
 * persona, read through the bridge service, into this user's calendar provider, and removes those
 * copies on request. onStartCommand turns each intent into a "DO_SYNC<id>" or "DELETE_USER<id>"
 * string on one of two queues; the head of a queue is the request being worked on, and a new
 * worker thread starts only when the chosen queue was empty. A worker runs performSync or
 * performDelete, removes its head, then chains through onTaskComplete to the next head, so one
 * thread drains a whole queue. A local mapping database pairs each source row id with the id of
 * its copy, shared preferences hold the calendar created for each source and the first-run flags,
 * and syncStateValueMap lets a delete request stop a running sync of the same user between rows.
 */
package com.samsung.knox.rcp.components.calendar.syncer;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CustomCursor;
import android.content.IBridgeService;
import android.content.Intent;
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
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.samsung.knox.rcp.components.calendar.db.CalendarRCPDBInterface;
import com.samsung.knox.rcp.components.calendar.syncer.util.DataSyncConstants;
import com.samsung.knox.rcp.components.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RCPCalendarSyncer extends Service {

    private static long accountToKnoxId = -1;
    /**
     * Whether the provider's Events table has a setLunar column, as last found by
     * isExistLunarField. It is static, so every instance in the process shares it, and
     * setFirstTimePreference writes its current value back into the "firsttimepref" preferences
     * each time it runs.
     */
    private static boolean mSetLunarField = false;
    /**
     * The user id of this process is appended to the tag, so log lines from instances running for
     * different users can be told apart.
     */
    String TAG = "RCPCalendarSyncer"+"_"+UserHandle.myUserId();
    /**
     * Set by onStartCommand from the proxy messenger's binder. Every source query goes through it;
     * until an intent carrying a proxy arrives it stays null, and the queries in the sync methods
     * then throw and are caught there.
     */
    IBridgeService mBridgeService = null;
    private final String name_verified = "name_verified";
    /**
     * Prefix put before every copied _sync_id. syncEvent strips this many characters off the
     * copy's value before comparing, so a copy holding "localabc" matches a source holding "abc".
     */
    private final String syncIdTag = "local";
    /**
     * Column count of the latest source event cursor. The compare loop in syncEvent checks columns
     * 1 up to count minus 2; with 30 columns it checks indexes 1 through 28.
     */
    private int projMatchesEvent = 0;
    /**
     * Column count of the latest source task cursor, used the same way by the compare loop in
     * syncTask: indexes 1 up to count minus 2.
     */
    private int projMatchesTask = 0;
    private boolean KNOX_DEBUG = true;
    private boolean PERFORMANCE_DEBUG = false;
    /**
     * Cached handle on "created_calendars_uris_per_persona_shared_prefs", whose keys are source
     * owner ids as strings and whose values are the URIs of the calendars made for them. Several
     * methods reload it before use.
     */
    private SharedPreferences mCalendarSharedPreferences = null;
    /**
     * Created together with the preferences in addNewCalendarIfRequired and
     * deleteSharedPrefsForPersona; addNewCalendarIfRequired rebuilds both if either is null.
     */
    private SharedPreferences.Editor mCalendarSharedPrefsEditor = null;
    /**
     * Maps a persona id to the _sync_account_key of its task account. Filled from the task account
     * table by initializeTaskAccountMap, or on creation by addNewTaskAccount, and written into the
     * accountKey column of every copied task.
     */
    ConcurrentHashMap<Integer, Integer> mTaskAccountMap = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Maps a persona id to the display name of its task account. Kept in step with
     * mTaskAccountMap. Sync and delete threads of both queues use the two maps.
     */
    ConcurrentHashMap<Integer, String> mTaskAccountDisplayNameMap = new ConcurrentHashMap<Integer, String>();
    Context mContext;

    private List<String> mSetStartServiceCallers = null;

    /**
     * Raw binder behind the proxy messenger; isBridgeServiceValid pings it and checks it is alive
     * before a sync thread starts.
     */
    private IBinder mBinderProxy = null;
    /**
     * Mapping database holding source-to-copy id pairs for events and tasks. Opened in onCreate
     * for the service's lifetime and closed in onDestroy; both worker threads use this one
     * instance.
     */
    private CalendarRCPDBInterface calendarRcpDb = null;

    /**
     * Each queue holds request strings such as "DO_SYNC7" or "DELETE_USER7". The head is the
     * request a worker thread is running and the later entries wait for it. Two queues let the
     * requests of two different users run at the same time on two threads.
     */
    ConcurrentLinkedQueue<String> queueOne;
    ConcurrentLinkedQueue<String> queueTwo;
    /**
     * Output of setQueueVariableForWhichQueueToUse, read right after that call in onStartCommand.
     * Each call sets one of the pair true and the other false.
     */
    boolean useQueueOne = false;
    boolean useQueueTwo =false;
    /**
     * Start id of the last request onStartCommand has queued; a worker stops the service with it.
     */
    private volatile int mLastStartId;
    /**
     * Key prefix for syncStateValueMap; the user id is appended, so user 7's entry is
     * "sync_state7".
     */
    static String SYNC_STATE = "sync_state";


    /**
     * Per-user flag read by the sync loops before each row: a missing entry or "true" lets the
     * loop go on, "false" makes it break. performSync writes "true" when it starts, and a DELETE
     * that arrives while the same user's sync is running writes "false". A new map is created in
     * each onCreate.
     */
    static ConcurrentHashMap<String, String> syncStateValueMap;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service only works through startService intents.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used for every provider query and every preferences file
        // below.
        mContext = getApplicationContext();
        if (PERFORMANCE_DEBUG) Log.d(TAG, "onCreate() called");
        if (KNOX_DEBUG) Log.d(TAG, "CalendarDataSyncService onCreate()");
        if (PERFORMANCE_DEBUG) Log.d(TAG, "onCreate() completed");
        mSetStartServiceCallers = new ArrayList<String>();

        // The mapping database is opened once here and stays open until onDestroy, so the worker
        // threads never open it themselves.
        calendarRcpDb = new CalendarRCPDBInterface(this);
        if (calendarRcpDb != null) {
            calendarRcpDb.open();
        }
        // The state map and both queues start empty with each new service instance; requests held
        // by an earlier instance are not carried over.
        syncStateValueMap = new ConcurrentHashMap<String, String>();
        queueOne = new ConcurrentLinkedQueue<String>();
        queueTwo = new ConcurrentLinkedQueue<String>();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, " onStartCommand START ");
        if (PERFORMANCE_DEBUG) Log.d(TAG, "onStartCommand() called");

        // A null intent carries no request, so the service asks to stop; nothing is queued, but
        // the start id is still recorded below.
        if(intent == null) {
            Log.d(TAG, "onStartCommand(): incoming intent is null.");
            stopSelf();
        }
        else {
            Bundle extras = intent.getExtras();

            Bundle bundle = null;
            Messenger proxyMessenger = null;

            if (extras != null) {
                Log.d(TAG, "onStartCommand(): extras != null ");
                // The bridge binder arrives as a Messenger under "proxy" inside a nested Bundle
                // named "binderBundle". An intent without it leaves the earlier mBridgeService and
                // mBinderProxy in place.
                bundle = (Bundle) extras.get("binderBundle");

            } else {
                Log.d(TAG, "onStartCommand(): extras == null ");
            }
            if (bundle != null) {
                proxyMessenger = (Messenger) bundle.get("proxy");
            }
            if(proxyMessenger != null){
                mBinderProxy = proxyMessenger.getBinder();
                if(mBinderProxy != null){
                    // The raw binder is wrapped in the IBridgeService interface that the sync
                    // methods call queryProvider on.
                    mBridgeService = IBridgeService.Stub.asInterface(mBinderProxy);
                }else {
                    Log.d(TAG, "onStartCommand(): mBinderProxy == null");
                    // A messenger without a binder only requests a stop; the intent's request is
                    // still read and may be queued below.
                    stopSelf();
                }
            }

            // An intent without "dowhat" keeps the empty string, and any value other than "DELETE"
            // is handled as a sync request.
            String doWhat = "";
            if(intent.hasExtra("dowhat")){
                doWhat = intent.getStringExtra("dowhat");
            }

            android.util.Log.d(TAG, "DataSyncService Contact onStartCommand() doWhat : " + doWhat);

            if ("DELETE".equals(doWhat)) {
                // A missing extra gives -1. Both -1 and this process's own user id are ignored, so
                // no request is queued for them.
                int user_id = intent.getIntExtra("delete_synced_data_of_user", -1);
                Log.d(TAG, " Deletion request of user " + user_id + " from user " + UserHandle.myUserId());

                if (user_id != -1 && user_id != UserHandle.myUserId()) {

                    // if it is synced with this user
                    if (checkIfDeletionIsRequired(user_id)) {

                        // Picks the queue that already holds this user's requests, or an idle one,
                        // so all requests of one user run in order on one thread.
                        setQueueVariableForWhichQueueToUse(user_id);
                        ConcurrentLinkedQueue<String> queue;

                        if (useQueueOne) {
                            queue = queueOne;
                        } else {
                            queue = queueTwo;
                        }

                        // Non-empty queue: some request is already running at the head.
                        String request = queue.peek();
                        if (request != null) {
                            // The running head is kept; every older waiting entry of this user is
                            // dropped, so the checks below see only the head and at most one new
                            // entry follows.
                            dropWaitingRequestsOfUser(queue, user_id);
                            // The same delete is already running, so no second delete is queued;
                            // the dropped entries of this user are not needed after their data is
                            // gone.
                            if (request.equals("DELETE_USER" + user_id)) {
                                Log.d(TAG, " delete request was running. so not triggering another delete");
                                Log.d(TAG, " queue is " + queue);
                            } else if (request.equals("DO_SYNC" + user_id)) {
                                Log.d(TAG, " sync request was running , so triggering delete now");
                                // The delete goes behind the running sync, and the state flag is
                                // then set to "false" so that sync breaks out at its next row
                                // check. When the sync thread finishes, onTaskComplete runs this
                                // delete on the same thread.
                                queue.add("DELETE_USER" + user_id);
                                Log.d(TAG, " queue is " + queue);
                                changeSyncState(queue, user_id, "false");
                            } else {
                                // Another user's request is running: the delete waits behind it.
                                queue.add("DELETE_USER" + user_id);
                            }
                        } else {
                            Log.d(TAG, "request is empty");
                            // The entry is added before the thread starts, so the worker finds its
                            // own request at the head and removeFromQueue can match and remove it
                            // when the work ends.
                            queue.add("DELETE_USER" + user_id);
                            startDeletingProcess(queue, user_id);
                        }

                    } else {
                        Log.d(TAG, " the user " + user_id + " is not synced or its data has been removed");
                        // The user has no calendar recorded here, so there is nothing to delete.
                        // The service stops only when both queues are empty, so a running worker
                        // is not cut off.
                        if (queueOne.isEmpty() && queueTwo.isEmpty()) {
                            Log.d(TAG, " both queues are empty stopping service");
                            stopSelf();
                        }
                    }

                }
            } else {

                // The source user whose calendar and tasks are copied into this user.
                int user_id = intent.getIntExtra("syncing_from_user", -1);
                android.util.Log.d(TAG, "Sycning calendar of user " + user_id + " to user " + UserHandle.myUserId());
                if (user_id != -1 && user_id != UserHandle.myUserId()) {

                    setQueueVariableForWhichQueueToUse(user_id);
                    ConcurrentLinkedQueue<String> queue;

                    if (useQueueOne) {
                        queue = queueOne;
                    } else {
                        queue = queueTwo;
                    }
                    String request = queue.peek();
                    // A request is running. This user's queued requests behind it are collapsed into
                    // this one new sync, which onTaskComplete picks up when the head finishes.
                    if (request != null) {
                        dropWaitingRequestsOfUser(queue, user_id);
                        queue.add("DO_SYNC" + user_id);
                    } else {
                        Log.d(TAG, "request is empty");
                        queue.add("DO_SYNC" + user_id);
                        // The queue was empty, so no worker is running on it; a new thread is
                        // started for the request just added at the head.
                        startSyncingProcess(queue, user_id);
                    }

                }
            }
        }
        // Written for every intent, including a null or ignored one, so the newest start id is the
        // one a worker later passes to stopSelf.
        mLastStartId = startId;
        // If the process is killed before stopSelf covers this start id, the system restarts the
        // service and redelivers this intent, which queues the request again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Every waiting entry of user_id behind the running head is dropped, so at most one follow-up
     * per user stays queued. The first element seen is the running head; it is kept.
     */
    private void dropWaitingRequestsOfUser(ConcurrentLinkedQueue<String> queue, int user_id) {
        // ConcurrentLinkedQueue's iterator is weakly consistent, so removing entries while looping
        // does not throw. Example: for user 7, a queue [DO_SYNC5, DO_SYNC7, DELETE_USER7] becomes
        // [DO_SYNC5].
        Iterator<String> iterator = queue.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Log.d(TAG, " queue is " + queue);
            String element = iterator.next();
            Log.d(TAG, " element " + element);
            // Count only marks that the first element, the running head, has been passed; every
            // later element is tested against this user's two request strings.
            if (count == 0) {
                count++;
            } else if (element.equals("DO_SYNC" + user_id) || element.equals("DELETE_USER" + user_id)) {
                queue.remove(element);
            }
        }
    }


    /**
     * Removes everything copied from one persona: events, then the calendar, then the preferences
     * entry, then tasks, then the task account. Each step catches its own errors and its result is
     * only logged, so a failed step never stops the later ones.
     */
    private void deletePersonaData(int personaID) {
        Log.d(TAG, " CalendarDataSyncService deletePersonaData personaID : " + personaID);
        boolean res;
        res = deleteEventForPersona(personaID);
        Log.d(TAG, " CalendarDataSyncService deletePersonaData deleteEventForPersona res : " + res);

        res = deleteCalForPersona(personaID);
        Log.d(TAG, " CalendarDataSyncService deletePersonaData deleteCalForPersona res : " + res);


        // Removing the preferences entry means checkIfDeletionIsRequired no longer finds this
        // persona, and a later sync from it creates a new calendar.
        res = deleteSharedPrefsForPersona(personaID);
        Log.d(TAG, " CalendarDataSyncService deletePersonaData deleteSharedPrefsForPersona res : " + res);


        // Tasks go before the task account because deleteTaskForPersona finds the account key
        // through mTaskAccountMap, which it reloads from the task account table when the map is
        // empty.
        res = deleteTaskForPersona(personaID);
        Log.d(TAG, " CalendarDataSyncService deletePersonaData deleteTaskForPersona res : " + res);


        res = deleteTaskAccountForPersona(personaID);
        Log.d(TAG, " CalendarDataSyncService deletePersonaData deleteTaskAccountForPersona res : " + res);


    }

    /**
     * The bridge check only logs; the thread is started either way, and a query through a missing
     * bridge throws inside the sync methods, where it is caught.
     */
    private void startSyncingProcess(final ConcurrentLinkedQueue<String> queue, final int user){
        if(!isBridgeServiceValid() && KNOX_DEBUG) Log.d(TAG, "startSyncingProcess() failed; mBridgeService is not valid.");
        // One thread per started queue; after its request it keeps running the queue's later heads
        // through onTaskComplete until the queue is empty.
        Thread mSyncThread = new Thread(){
            public void run(){
                performSync(queue, user);
            }
        };
        mSyncThread.start();
    }

    /**
     * Sequence is important: the state is set to "true" first so a stale "false" from an earlier
     * delete does not stop this run. The head entry is removed only after the work ends. Then
     * onTaskComplete runs the next head, whichever user it is for, on this same thread.
     */
    private void performSync(ConcurrentLinkedQueue<String> queue, int user){
        Log.d(TAG, "Running sync thread...");
        changeSyncState(queue, user, "true");
        doSync(user);
        removeFromQueue(queue, "DO_SYNC" + user);
        Log.d(TAG, "performSync After removing peek QueueSize : " + queue.size());
        onTaskComplete(queue, user, "DO_SYNC" + user);
    }

    /**
     * Checks run in order and the first one that fails is logged: no interface, no binder, a
     * failed ping, then a binder that is not alive. True only when all four pass.
     */
    private boolean isBridgeServiceValid() {
        boolean returnVal = false;

        if(mBridgeService == null){
            Log.d(TAG, "isBridgeServiceValid(): mBridgeService == null");
        }
        else if(mBinderProxy == null){
            Log.d(TAG, "isBridgeServiceValid(): mBinderProxy == null");
        }
        else if(!mBinderProxy.pingBinder()){
            Log.d(TAG, "isBridgeServiceValid(): mBinderProxy.pingBinder() == false");
        }
        else if(!mBinderProxy.isBinderAlive()){
            Log.d(TAG, "isBridgeServiceValid(): mBinderProxy.isBinderAlive() == false");
        }
        else{
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * Events take one of two paths: a full first copy when the first-run flag is unset, else an
     * incremental sync against the mapping rows. Tasks always go through syncTask, which handles
     * both the first and later runs itself.
     */
    private void doSync(int user) {

        Log.d(TAG, "Bridge service bound, calling doSync()");

        if (PERFORMANCE_DEBUG) Log.d(TAG, "doSync() called");

        // The flag is read with default false, so the first run on a device takes the full-copy
        // path. init_syncEvent sets it only when the source returned events, and
        // deleteSharedPrefsForPersona clears it again.
        if (!getFirstTimePreference()) {

            if (KNOX_DEBUG) Log.d(TAG, "doSync() called for the first time for event");

            // The provider is checked for the setLunar column before the full copy, since
            // init_syncEvent picks its projection and copies that column according to the stored
            // result.
            isExistLunarField();
            init_syncEvent(user);

            if (KNOX_DEBUG)
                Log.d(TAG, "CalendarDataSyncService completed init syncProvider ");

        } else {
            syncCalendarK(user);
        }

        try {
            // Task errors are caught here, so performSync still goes on to remove its head and
            // start the next request.
            syncTask(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "doSync() completed");
        if (PERFORMANCE_DEBUG) Log.d(TAG, "doSync() completed");

    }


    /**
     * Stored result of isExistLunarField, default false; it decides whether the projections with
     * setLunar are used and whether that column is copied.
     */
    private boolean getSetLunarField() {
        SharedPreferences firstTimePrefs = mContext.getSharedPreferences("firsttimepref", Context.MODE_PRIVATE);
        return firstTimePrefs.getBoolean("firstTime_lunar_field_Calendar", false);
    }


    @Override
    public void onDestroy() {
        if (PERFORMANCE_DEBUG) Log.d(TAG, " ********onDestroy*********");

        if (KNOX_DEBUG) Log.d(TAG, " ********onDestroy********* ");
        // The mapping database opened in onCreate is closed here.
        if (calendarRcpDb != null) {
            calendarRcpDb.close();
        }
        super.onDestroy();
    }

    /**
     * Full first copy of one source's events into a calendar made for that source. Rows are sorted
     * by original_id then _id; SQLite sorts NULL first in ascending order, so events without an
     * original_id come before the exception rows that point at them.
     */
    private void init_syncEvent(int user) {
        Log.d(TAG, "init_syncEvent() called");
        if (PERFORMANCE_DEBUG) Log.d(TAG, "init_syncEvent() called");

        CustomCursor syncEvent_cur = null;
        try {

            if (KNOX_DEBUG)
                Log.e(TAG, "DataSyncService.init_syncEvent() changes for syncing from multiple personas ");

            if (KNOX_DEBUG)
                Log.d(TAG, "DataSyncService.init_syncEvent() mSetLunarField is " + mSetLunarField);

            try{
                if (!getSetLunarField()) {
                    // A failing bridge query returns at once; the finally block below still closes
                    // the cursor and logs completion.
                    syncEvent_cur = mBridgeService.queryProvider("Calendar", "CALENDAR_EVENTS", user,
                            DataSyncConstants.ORI_CALENDAR_PROJECTION, null, null, "original_id ASC, _id ASC");

                } else {
                    syncEvent_cur = mBridgeService.queryProvider("Calendar", "CALENDAR_EVENTS", user,
                            DataSyncConstants.ORI_CALENDAR_PROJECTION_LOCAL, null, null, "original_id ASC,_id ASC");
                }
            }catch (Exception e){
                e.printStackTrace();
                return;
            }

            // No cursor means the source could not be read; the first-run flag stays unset, so the
            // next run tries the full copy again.
            if (syncEvent_cur == null) {
                if (KNOX_DEBUG)
                    Log.e(TAG, "DataSyncService.init_syncEvent(): syncEvent_cur is null or empty: syncEvent_cur=" + syncEvent_cur);
                return;
            }

            int eventCount = syncEvent_cur.getCount();

            if (KNOX_DEBUG) Log.d(TAG, "Number of events in syncEvent_cur: " + eventCount);

            // The owner id the cursor reports, not the requested user id, names the account,
            // selects the preferences key and is stored with every mapping row.
            int userOrPersonaId = syncEvent_cur.getCursorOwnerId();

            if(KNOX_DEBUG) Log.d(TAG, " calling addNewCalendarIfRequired userOrPersonaId : " + userOrPersonaId);
            boolean resAddCall;
            // Makes sure a calendar exists and its URI is stored before any row needs its id; the
            // result is only logged, and a missing URI makes every row below be skipped.
            resAddCall = addNewCalendarIfRequired(userOrPersonaId);
            if(KNOX_DEBUG) Log.d(TAG, " calling addNewCalendarIfRequired for userOrPersonaId " + userOrPersonaId + " result : " + resAddCall);

            if (eventCount > 0) {

                // The flag is set before copying, so the next run takes the incremental path even
                // if this copy stops partway or is broken off by a delete.
                setFirstTimePreference(true);
                syncEvent_cur.moveToFirst();
                ArrayList<ContentProviderOperation> opsEvents = new ArrayList<ContentProviderOperation>();
                opsEvents.clear();
                Uri calUri = CalendarContract.Events.CONTENT_URI;
                // Written as a sync adapter with the account in the query, as CalendarContract
                // requires for sync-adapter writes. For owner 10 the account name is
                // "calendar_personal10".
                calUri = calUri.buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(Calendars.ACCOUNT_NAME, "calendar_personal" + userOrPersonaId)
                        .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                        .build();
                // Kept in step with opsEvents, index for index, so applyBatch result j belongs to
                // source id j when the mapping rows are written.
                List<Long> origEventIds = new ArrayList<Long>();
                boolean isFirstTimeOccurance = true;
                boolean applyBatchOperation = false;
                for (int i = 0; i < eventCount; i++) {
                    // Checked before each row; a "false" entry set by a delete request breaks the
                    // loop, and pending operations not yet applied are dropped.
                    if (syncStateValueMap.get(SYNC_STATE + userOrPersonaId) == null || "true".equals(syncStateValueMap.get(SYNC_STATE + userOrPersonaId))) {
                        ContentProviderOperation.Builder opsBuilderEvent = ContentProviderOperation.newInsert(calUri);
                        mCalendarSharedPreferences = mContext.getSharedPreferences(
                                "created_calendars_uris_per_persona_shared_prefs", Context.MODE_PRIVATE);

                        if (mCalendarSharedPreferences != null) {
                            // If no calendar URI is stored, str is null and the row is skipped.
                            String str = mCalendarSharedPreferences.getString(String.valueOf(userOrPersonaId), null);
                            Uri calendarUri = str == null ? null : Uri.parse(str);
                            if (calendarUri != null) {
                                // parseId reads the last path segment, so a stored URI ending in
                                // "/calendars/12" gives calendar id 12.
                                int syncedCalId = (int) ContentUris.parseId(calendarUri);
                                if (KNOX_DEBUG) Log.d(TAG, " syncedCalId : " + syncedCalId);

                                ContentValues cv = new ContentValues();
                                // The source _id is stored on the copy, so a later exception row
                                // can find its parent's copy by it; "Personal_DB" is written on
                                // every copy this service makes.
                                cv.put(Events.CUSTOM_APP_PACKAGE, syncEvent_cur.getLong(syncEvent_cur.getColumnIndex(Events._ID)));
                                cv.put(Events.CUSTOM_APP_URI, "Personal_DB");
                                cv.put(Events.TITLE, syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.TITLE)));
                                cv.put(Events.DTSTART, syncEvent_cur.getLong(syncEvent_cur.getColumnIndex(Events.DTSTART)));

                                cv.put(Events.EVENT_TIMEZONE, syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.EVENT_TIMEZONE)));
                                cv.put(Events.ALL_DAY, syncEvent_cur.getInt(syncEvent_cur.getColumnIndex(Events.ALL_DAY)));
                                cv.put(Events.RRULE, syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.RRULE)));
                                cv.put(Events.SYNC_DATA5, syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.SYNC_DATA5)));
                                // LAST_DATE is copied only when the source has one, so a missing
                                // value does not become 0 on the copy.
                                if (syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.LAST_DATE)) != null){
                                    cv.put(Events.LAST_DATE, syncEvent_cur.getLong(syncEvent_cur.getColumnIndex(Events.LAST_DATE)));
                                }
                                cv.put(Events.CALENDAR_ID, syncedCalId);

                                // Exactly one of DURATION or DTEND is copied: a row with a
                                // duration gets no DTEND, and a row without one gets DTEND.
                                if (syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.DURATION)) != null) {
                                    cv.put(Events.DURATION, syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.DURATION)));
                                    if (KNOX_DEBUG) Log.d(TAG, "Event has a duration");
                                } else {
                                    cv.put(Events.DTEND, syncEvent_cur.getLong(syncEvent_cur.getColumnIndex(Events.DTEND)));
                                    if (KNOX_DEBUG) Log.d(TAG, "Event has a dtend");
                                }
                                if (getSetLunarField()) {
                                    cv.put("setLunar", syncEvent_cur.getLong(syncEvent_cur.getColumnIndex("setLunar")));
                                }

                                // A zero status is not written, so the provider keeps its own
                                // default for that column.
                                if (syncEvent_cur.getInt(syncEvent_cur.getColumnIndex(Events.SELF_ATTENDEE_STATUS)) != 0) {
                                    cv.put(Events.SELF_ATTENDEE_STATUS, syncEvent_cur.getInt(
                                            syncEvent_cur.getColumnIndex(Events.SELF_ATTENDEE_STATUS)));
                                }
                                cv.put(Events.DESCRIPTION, syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.DESCRIPTION)));
                                cv.put(Events.EVENT_LOCATION, syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.EVENT_LOCATION)));
                                if (syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events._SYNC_ID)) != null) {
                                    // The copy's sync id gets the prefix, so source "abc" is
                                    // stored as "localabc"; a null source id writes nothing.
                                    cv.put(Events._SYNC_ID, syncIdTag + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events._SYNC_ID)));
                                }

                                if (syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.STATUS)) != null) {
                                    cv.put(Events.STATUS, syncEvent_cur.getInt(syncEvent_cur.getColumnIndex(Events.STATUS)));
                                }

                                // An exception row points at its parent by source ids. The
                                // parent's copy is found by the source original_id in
                                // CUSTOM_APP_PACKAGE, and the copy's own _id and _sync_id replace
                                // them. If no copy is found, the row is inserted without any
                                // original fields.
                                if (syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.ORIGINAL_ID)) != null
                                        && syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.ORIGINAL_SYNC_ID)) != null) {
                                    if (KNOX_DEBUG)
                                        Log.d(TAG, "original_id of event titled " + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.TITLE)) + " is " + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.ORIGINAL_ID)) + " and original_sync_id is " + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.ORIGINAL_SYNC_ID)));

                                    Cursor find_cur = null;
                                    try {
                                        find_cur = mContext.getContentResolver().query(DataSyncConstants.CON_EVENT_URI,
                                                new String[]{Events._ID, Events._SYNC_ID},
                                                Events.CUSTOM_APP_PACKAGE + "=?",
                                                new String[]{syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.ORIGINAL_ID))},
                                                "_id ASC");
                                        if (find_cur != null && find_cur.getCount() > 0) {
                                            find_cur.moveToFirst();
                                            if (KNOX_DEBUG)
                                                Log.d(TAG, "find_cur found with _id of " + find_cur.getLong(find_cur.getColumnIndex(Events._ID)));
                                            cv.put(Events.ORIGINAL_ID, find_cur.getLong(find_cur.getColumnIndex(Events._ID)));
                                            cv.put(Events.ORIGINAL_SYNC_ID, find_cur.getString(find_cur.getColumnIndex(Events._SYNC_ID)));

                                            cv.put(Events.ORIGINAL_INSTANCE_TIME, syncEvent_cur.getLong(syncEvent_cur
                                                    .getColumnIndex(Events.ORIGINAL_INSTANCE_TIME)));
                                            cv.put(Events.ORIGINAL_ALL_DAY, syncEvent_cur.getInt(syncEvent_cur
                                                    .getColumnIndex(Events.ORIGINAL_ALL_DAY)));
                                        } else {
                                            if (KNOX_DEBUG)
                                                Log.e(TAG, find_cur == null ? "find_cur is null" : "find_cur has count 0");
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, "Exception during init_syncEvent(), find_cur=" + Log.getStackTraceString(e));
                                        // If the parent lookup throws, the row is skipped and the
                                        // cursor moves on to the next row.
                                        syncEvent_cur.moveToNext();
                                        continue;
                                    } finally {
                                        if (find_cur != null) find_cur.close();
                                    }
                                }

                                Log.d(TAG, "-----------------------------------------");
                                Log.d(TAG, "id :" + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events._ID)));
                                Log.d(TAG, "SYnc id :" + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events._SYNC_ID)));
                                Log.d(TAG, "id :" + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events._ID)));
                                Log.d(TAG, "original id :" + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.ORIGINAL_ID)));
                                Log.d(TAG, "original sync id :" + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.ORIGINAL_SYNC_ID)));

                                opsBuilderEvent.withValues(cv);
                                opsEvents.add(opsBuilderEvent.build());

                                // The source id is added only when the operation is queued, which
                                // keeps this list aligned with opsEvents.
                                origEventIds.add(syncEvent_cur.getLong(syncEvent_cur.getColumnIndex(Events._ID)));

                                // The cursor moves on here, before the batch check, so the next
                                // row can be inspected before this batch is flushed.
                                if (syncEvent_cur.moveToNext()) {
                                    // Only the first exception row seen forces an early flush;
                                    // after that isFirstTimeOccurance stays false and batches go
                                    // by count.
                                    if (isFirstTimeOccurance) {
                                        Log.d(TAG, "First time execution for event_id : " + syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events._ID)));
                                        if (syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.ORIGINAL_ID)) != null
                                                && syncEvent_cur.getString(syncEvent_cur.getColumnIndex(Events.ORIGINAL_SYNC_ID)) != null) {
                                            applyBatchOperation = true;
                                            isFirstTimeOccurance = false;
                                        }
                                    }
                                }

                                int batchLimit = 20;
                                // Flush on every 20th row, on the last row, or when the next row
                                // is the first exception. Example: 45 rows with none gives flushes
                                // after rows 20, 40 and 45. If the first exception is row 8, rows
                                // 1 to 7 flush early so its parent is in the provider for the
                                // lookup.
                                if ((i + 1) % batchLimit == 0 || (i + 1) == eventCount || applyBatchOperation) {
                                    int insertedCount = 0;
                                    ContentProviderResult[] insertedIds = null;
                                    try {
                                        if(applyBatchOperation){
                                            Log.d(TAG, "Batch apply operation is true");
                                            applyBatchOperation = false;
                                        }
                                        // Provider inserts and mapping rows form one unit. If
                                        // recording the mapping fails, the inserted copies are
                                        // deleted again so no unmapped copy is left behind.
                                        // The DB transaction begins first, so the finally block
                                        // has one to end even if applyBatch throws.
                                        calendarRcpDb.beginTransaction();
                                        // One provider batch; the results come back in the same
                                        // order as the operations.
                                        insertedIds = mContext.getContentResolver().applyBatch("com.android.calendar", opsEvents);
                                        insertedCount = insertedIds.length;

                                        for (int j = 0; j < insertedCount; j++) {
                                            // The source id, the id parsed from the copy's URI and
                                            // the owner id form one mapping row, so later runs can
                                            // match, update or delete this copy.
                                            calendarRcpDb.insertEvent(origEventIds.get(j), ContentUris.parseId(insertedIds[j].uri), userOrPersonaId);
                                        }

                                        calendarRcpDb.setTransactionSuccessful();

                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception during inserting event, exp = " + Log.getStackTraceString(e));

                                        if (opsEvents != null) {
                                            opsEvents.clear();
                                        }
                                        try {
                                            if (insertedIds != null && insertedIds.length > 0) {
                                                for (int j = 0; j < insertedCount; j++) {
                                                    // Only the inserts this batch applied are undone,
                                                    // one delete per returned URI; a failure here is
                                                    // logged and the copies stay.
                                                    opsEvents.add(ContentProviderOperation.newDelete(insertedIds[j].uri).build());
                                                }
                                                mContext.getContentResolver().applyBatch("com.android.calendar", opsEvents);
                                            }
                                        } catch (Exception e1) {
                                            Log.e(TAG, " Exception during deleteing inserted event, exp = " + Log.getStackTraceString(e));
                                        }
                                    } finally {
                                        calendarRcpDb.endTransaction();
                                        // Both lists start empty after every flush, whatever the
                                        // outcome, so the next batch stays aligned from index 0.
                                        origEventIds = new ArrayList<Long>();
                                        if (opsEvents != null){
                                            opsEvents.clear();
                                        }
                                    }
                                }
                            }else {
                                Log.d(TAG, " uriStr null .. skipping ");
                            }
                        }else {
                            Log.d(TAG, " mCalendarSharedPreferences null .. skipping ");
                        }
                    }else {
                        // A delete request for this user has set the flag to "false"; the copy
                        // stops here and the first-run flag is already set.
                        Log.d(TAG, "mSyncThread interrupt ");
                        break;
                    }
                }
            } else {
                Log.e(TAG, " count <= 0");
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception during init_syncEvent()=" + Log.getStackTraceString(e));
        } finally {
            // The cursor is closed on every exit, including the early returns above.
            closeCursor(syncEvent_cur);
            Log.d(TAG, "init_syncEvent() completed");
        }

    }

    /**
     * The incremental path for events; it only calls syncEvent for the given user.
     */
    private void syncCalendarK(int user) {
        Log.d(TAG, "syncCalendarK() called");

        syncEvent(user);
    }

    /**
     * Makes this user's copies of one source persona's events match the source. Source rows sorted
     * by _id are joined with mapping rows sorted by _id_original. LEFT rows are inserted, RIGHT
     * rows are deleted, and BOTH rows are updated when any compared column differs. CursorJoiner
     * needs both sides sorted ascending on the join key, as the text it compares.
     */
    private void syncEvent(int user) {
        Log.d(TAG, "syncEvent() called");
        if (PERFORMANCE_DEBUG) Log.d(TAG, "syncEvent() called");

        CustomCursor orig_event_cur = null;
        Cursor dbEvents = null;
        try {

            if (KNOX_DEBUG) Log.d(TAG, "DataSyncService.syncEvent() mSetLunarField is " + mSetLunarField);

            try{
                // Both sides are sorted by _id as text, which is the order CursorJoiner compares
                // in: ids 9, 10 and 100 come out as "10", "100", "9".
                if (!getSetLunarField()) {
                    orig_event_cur = mBridgeService.queryProvider("Calendar", "CALENDAR_EVENTS", user,
                            DataSyncConstants.ORI_CALENDAR_PROJECTION, null, null, "CAST(_id AS TEXT) ASC");
                } else {
                    orig_event_cur = mBridgeService.queryProvider("Calendar", "CALENDAR_EVENTS", user,
                            DataSyncConstants.ORI_CALENDAR_PROJECTION_LOCAL, null, null, "CAST(_id AS TEXT) ASC");
                }
            }catch (Exception e){
                Log.e(TAG, "DataSyncService.syncEvent() Exception during mBridgeService.queryProvider() = " + Log.getStackTraceString(e));
                closeCursor(orig_event_cur);
                return;
            }

            // Without a cursor nothing is compared and no copy is deleted.
            if (orig_event_cur == null) {
                Log.e(TAG, "DataSyncService.syncEvent(): orig_event_cur is null or empty: orig_event_cur=" + orig_event_cur);

                return;
            }

            ArrayList<ContentProviderOperation> opsEvents = new ArrayList<ContentProviderOperation>();
            ArrayList<Long> origEventIds = new ArrayList<Long>();
            int userOrPersonaId = -1;

            if (KNOX_DEBUG) Log.d(TAG, " Iterating through customCursorsList in ");

            try {
                if (orig_event_cur != null) {
                    // The column count is stored for the BOTH-case compare loop below.
                    projMatchesEvent = orig_event_cur.getColumnCount();
                    userOrPersonaId = orig_event_cur.getCursorOwnerId();

                    // Creates the calendar for this owner if none is stored yet, so the
                    // preferences lookup below can find its URI.
                    addNewCalendarIfRequired(userOrPersonaId);
                    if (KNOX_DEBUG) Log.e(TAG, " syncEvent userOrPersonaId : " + userOrPersonaId);

                    Log.d(TAG, "Size of orig_event_cur: " + orig_event_cur.getCount() + ", with column count of: " + orig_event_cur.getColumnCount());

                    // Mapping rows for this owner, sorted by source id as text, the same order as
                    // the source cursor.
                    dbEvents = calendarRcpDb.getAllEventsForPersona(userOrPersonaId, "CAST(_id_original AS TEXT) ASC");

                    if (dbEvents == null) {
                        Log.e(TAG, "Null dbEvents");
                        return;
                    }else {

                        Log.e(TAG, " dbEvents : " + dbEvents + " dbEvents.getCount() : " + dbEvents.getCount());

                        mCalendarSharedPreferences = mContext.getSharedPreferences(
                                "created_calendars_uris_per_persona_shared_prefs", Context.MODE_PRIVATE);
                        // Any missing link to the owner's calendar ends the sync with no changes;
                        // the source cursor is closed by the finally blocks.
                        if (mCalendarSharedPreferences == null) {
                            if (KNOX_DEBUG) {
                                Log.d(TAG, " mCalendarSharedPreferences null .. skipping ");
                            }
                            closeCursor(dbEvents);
                            return;
                        }
                        String str = mCalendarSharedPreferences.getString(String.valueOf(userOrPersonaId), null);
                        if (KNOX_DEBUG) {
                            Log.e(TAG, " mCalendarSharedPreferences.getString " + dbEvents + " str : " + str);
                        }
                        if (str == null) {
                            if (KNOX_DEBUG) {
                                Log.d(TAG, " uriStr null .. skipping ");
                            }
                            closeCursor(dbEvents);
                            return;
                        }
                        Uri calendarUri = Uri.parse(str);
                        if (KNOX_DEBUG) {
                            Log.e(TAG, " Uri.parse(str) = uriStr = " + calendarUri);
                        }
                        if (calendarUri == null) {
                            closeCursor(dbEvents);
                            return;
                        }
                        // Id of the owner's calendar, used for every event inserted by this run.
                        int syncedCalId = (int) ContentUris.parseId(calendarUri);

                        if (KNOX_DEBUG) Log.d(TAG, " syncedCalId : " + syncedCalId);
                        // CursorJoiner compares keys as strings, so both sides are sorted on them
                        // as text.
                        CursorJoiner joiner = new CursorJoiner(orig_event_cur, new String[]{Events._ID},
                                dbEvents, new String[]{"_id_original"});
                        Log.d(TAG, "CursorJoiner : orig_event_cur size: " + orig_event_cur.getCount() + ", dbEvents size: " + dbEvents.getCount() );

                        int alreadySynced = 0;
                        int updateNeeded = 0;
                        int insertNeeded = 0;
                        int deleteNeeded = 0;
                        // On each step the joiner leaves the matching cursor on the current row:
                        // the source cursor for LEFT, the mapping cursor for RIGHT, both for BOTH.
                        for (CursorJoiner.Result result : joiner) {
                            if (syncStateValueMap.get(SYNC_STATE + userOrPersonaId) == null || "true".equals(syncStateValueMap.get(SYNC_STATE + userOrPersonaId))) {
                                switch (result) {
                                    case LEFT: {
                                        // Inserts are queued, not applied; insertEvent flushes
                                        // when 20 are pending, and the remainder is flushed after
                                        // the loop.
                                        insertEvent(opsEvents, origEventIds, orig_event_cur, syncedCalId, userOrPersonaId);
                                        insertNeeded++;
                                        break;
                                    }
                                    case RIGHT:
                                        // The source row is gone, so its copy and its mapping row
                                        // are removed.
                                        deleteEvent(dbEvents);
                                        deleteNeeded++;
                                        break;
                                    case BOTH:
                                        if (KNOX_DEBUG)
                                            Log.d(TAG, "Event exists on both sides, check for update");
                                        // The copy's id comes from the mapping database, and the
                                        // copy row is then read back from the provider to compare
                                        // it with the source.
                                        long conEventId = calendarRcpDb.getConEventIdForOriEventId(orig_event_cur.getLong(orig_event_cur.getColumnIndex(BaseColumns._ID)), userOrPersonaId);
                                        Cursor con_event_cur;
                                        // The compare loop reads column i from both cursors, so it
                                        // relies on the copy projection keeping the same column
                                        // positions as the source projection chosen the same way.
                                        if (!getSetLunarField()) {
                                            con_event_cur = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                                                    DataSyncConstants.CON_CALENDAR_PROJECTION, BaseColumns._ID + "=?",
                                                    new String[]{String.valueOf(conEventId)}, BaseColumns._ID + " ASC");
                                        } else {
                                            con_event_cur = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                                                    DataSyncConstants.CON_CALENDAR_PROJECTION_LOCAL, BaseColumns._ID + "=?",
                                                    new String[]{String.valueOf(conEventId)}, BaseColumns._ID + " ASC");
                                        }

                                        // If the copy row is missing from the provider, nothing is
                                        // done and the pair counts neither as updated nor as
                                        // already synced.
                                        if (con_event_cur != null && con_event_cur.moveToFirst()) {
                                            if (KNOX_DEBUG)
                                                Log.d(TAG, "orig_event_cur(size,col):(" + orig_event_cur.getCount() + ","
                                                        + orig_event_cur.getColumnCount() + "), con_event_cur(size,col):("
                                                        + con_event_cur.getCount() + "," + con_event_cur.getColumnCount() + ")");

                                            boolean cursorEquals = true;

                                            if (KNOX_DEBUG)
                                                Log.d(TAG, "event cursorEquals check: projMatchesEvent = " + projMatchesEvent);

                                            String mOrig_Sync_Data5 = orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.SYNC_DATA5));
                                            String mCont_Sync_Data5 = con_event_cur.getString(con_event_cur.getColumnIndex(Events.SYNC_DATA5));
                                            // A difference in SYNC_DATA5 alone forces an update.
                                            // If either side is null, the check falls through to
                                            // the column-by-column loop.
                                            if ((mOrig_Sync_Data5 != null) && (mCont_Sync_Data5 != null) &&
                                                    !(mOrig_Sync_Data5.equals(mCont_Sync_Data5))) {
                                                android.util.Log.d(TAG, "Sync_Data5 , " + mOrig_Sync_Data5 + " != " + mCont_Sync_Data5);
                                                cursorEquals = false;

                                            }
                                            else {
                                                // Columns listed here are never compared, nor are
                                                // columns that are null on both sides. The loop
                                                // stops at the first difference.
                                                for (int i = 1; i < projMatchesEvent - 1; i++) {
                                                    if (!orig_event_cur.getColumnName(i).equals(Events.CALENDAR_ID)
                                                            && !orig_event_cur.getColumnName(i).equals("latitude")
                                                            && !orig_event_cur.getColumnName(i).equals("longitude")
                                                            && !orig_event_cur.getColumnName(i).equals("sticker_type")
                                                            && !orig_event_cur.getColumnName(i).equals(Events.ORIGINAL_ID)
                                                            && !orig_event_cur.getColumnName(i).equals(Events.ORIGINAL_SYNC_ID)
                                                            && !orig_event_cur.getColumnName(i).equals(Events.SELF_ATTENDEE_STATUS)
                                                            && (orig_event_cur.getString(i) != null || con_event_cur.getString(i) != null)) {
                                                        if (orig_event_cur.getColumnName(i).equals(Events._SYNC_ID)) {
                                                            String con_syncId = con_event_cur.getString(i);
                                                            String orig_sync_id = orig_event_cur.getString(i);

                                                            // A blank or null source sync id never forces an
                                                            // update. Otherwise the prefix is cut from the copy:
                                                            // "localabc" becomes "abc" and is compared with the
                                                            // source value.
                                                            if (orig_sync_id != null
                                                                    && !orig_sync_id.trim().equals("")
                                                                    && (con_syncId == null
                                                                    || !con_syncId.substring(syncIdTag.length(), con_syncId.length()).equals(orig_event_cur.getString(i)))) {
                                                                if (KNOX_DEBUG)
                                                                    android.util.Log.d(TAG, "event cursorEquals check: _sync_id discrepancy" + i);
                                                                cursorEquals = false;
                                                                break;
                                                            }
                                                        } else if ((orig_event_cur.getString(i) == null && con_event_cur.getString(i) != null)
                                                                || (orig_event_cur.getString(i) != null && con_event_cur.getString(i) == null)
                                                                || !orig_event_cur.getString(i).equals(con_event_cur.getString(i))) {
                                                            if (KNOX_DEBUG)
                                                                android.util.Log.d(TAG, "event cursorEquals check: Cursor discrepancy found for " + orig_event_cur.getColumnName(i) + " breaking out of loop" + i);
                                                            cursorEquals = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (!cursorEquals) {

                                                // Every copied field is rewritten from the source,
                                                // not only the one that differed.
                                                ContentValues eventUpdate = new ContentValues();
                                                eventUpdate.put(Events.TITLE, orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.TITLE)));
                                                if (orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.STATUS)) != null) {
                                                    eventUpdate.put(Events.STATUS, orig_event_cur.getInt(orig_event_cur.getColumnIndex(Events.STATUS)));
                                                }
                                                eventUpdate.put(Events.DTSTART, orig_event_cur.getLong(orig_event_cur.getColumnIndex(Events.DTSTART)));

                                                eventUpdate.put(Events.EVENT_TIMEZONE, orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.EVENT_TIMEZONE)));
                                                eventUpdate.put(Events.ALL_DAY, orig_event_cur.getInt(orig_event_cur.getColumnIndex(Events.ALL_DAY)));
                                                eventUpdate.put(Events.RRULE, orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.RRULE)));
                                                eventUpdate.put(Events.LAST_DATE, orig_event_cur.getLong(orig_event_cur.getColumnIndex(Events.LAST_DATE)));
                                                if (orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.DURATION)) != null) {
                                                    eventUpdate.put(Events.DURATION, orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.DURATION)));
                                                } else {
                                                    eventUpdate.put(Events.DTEND, orig_event_cur.getLong(orig_event_cur.getColumnIndex(Events.DTEND)));
                                                }

                                                if (getSetLunarField()) {
                                                    eventUpdate.put("setLunar", orig_event_cur.getLong(orig_event_cur.getColumnIndex("setLunar")));
                                                }
                                                eventUpdate.put(Events.DESCRIPTION, orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.DESCRIPTION)));
                                                eventUpdate.put(Events.EVENT_LOCATION, orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.EVENT_LOCATION)));
                                                if (orig_event_cur.getString(orig_event_cur.getColumnIndex(Events._SYNC_ID)) != null) {
                                                    eventUpdate.put(Events._SYNC_ID, syncIdTag + orig_event_cur.getString(orig_event_cur.getColumnIndex(Events._SYNC_ID)));
                                                }
                                                if (orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.SYNC_DATA5)) != null) {
                                                    eventUpdate.put(Events.SYNC_DATA5, orig_event_cur.getString(orig_event_cur.getColumnIndex(Events.SYNC_DATA5)));
                                                }

                                                Uri calUri = CalendarContract.Events.CONTENT_URI;
                                                calUri = calUri.buildUpon()
                                                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                                        .appendQueryParameter(Calendars.ACCOUNT_NAME, "calendar_personal" + userOrPersonaId)
                                                        .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                                                        .build();
                                                // The copy is updated through the sync-adapter URI,
                                                // matched by the copy's _id as a string.
                                                mContext.getContentResolver().update(calUri, eventUpdate,
                                                        BaseColumns._ID + "=?",
                                                        new String[]{con_event_cur.getString(con_event_cur.getColumnIndex(BaseColumns._ID))});
                                                updateNeeded++;
                                            } else {
                                                alreadySynced++;
                                            }
                                            con_event_cur.close();
                                        }
                                        break;
                                }
                            } else {
                                Log.d(TAG, "mSyncThread interrupt ");
                                break;
                            }
                        }
                        // Flushes the inserts still pending, including those queued before a break
                        // from the loop.
                        insertEventBatch(opsEvents, origEventIds, userOrPersonaId);
                        android.util.Log.d(TAG, "syncEvent() completed , insertions: " + insertNeeded + ", deletions: " + deleteNeeded + ", updates: " + updateNeeded + ", alreadySynced: " + alreadySynced);
                        // The mapping cursor is closed here and again in the finally blocks;
                        // closeCursor tolerates the repeat.
                        closeCursor(dbEvents);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception during syncEvent()=" + Log.getStackTraceString(e));
            } finally {
                closeCursor(orig_event_cur);
                closeCursor(dbEvents);
            }
        } finally {
            closeCursor(orig_event_cur);
            closeCursor(dbEvents);
            if (PERFORMANCE_DEBUG) Log.d(TAG, "syncEvent() completed");
        }
    }

    /**
     * Copies tasks from one source. Source tasks come through the bridge sorted by _id as text;
     * the mapping rows are fetched by the requested user id, while the copies and new mapping rows
     * use the cursor's owner id.
     */
    private void syncTask(int user) {
        Log.d(TAG, "syncTask() START");
        CustomCursor orig_task_cur = null;
        Cursor dbTasks = null;

        try {
            orig_task_cur = mBridgeService.queryProvider("Calendar", "CALENDAR_TASKS", user,
                    DataSyncConstants.TASK_PROJECTION, null, null, "CAST(_id AS TEXT) ASC");

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ArrayList<Long> oriId = new ArrayList<Long>();

            try {
                dbTasks = calendarRcpDb.getAllTasksForPersona(user, "CAST(_id_original AS TEXT) ASC");

                // Nothing to do when the source gave no rows and the mapping query gave no cursor.
                if ((orig_task_cur == null || orig_task_cur.getCount() == 0) && dbTasks == null) {
                    Log.d(TAG, "syncTask() queryProvider() && DBTasks returned null");
                    return;
                }
                // The source has no tasks but copies exist, so every copy for this user is
                // removed. A query that gave no cursor failed and removes nothing.
                if (orig_task_cur != null && orig_task_cur.getCount() == 0 && dbTasks.getCount() > 0) {
                    deleteTaskForPersona(user);
                    return;
                }

                int alreadySynced = 0;
                int updateNeeded = 0;
                int insertNeeded = 0;
                int deleteNeeded = 0;


                if (orig_task_cur != null) {
                    Log.d(TAG, "Size of orig_task_cur: " + orig_task_cur.getCount() + ", with column count of: " + orig_task_cur.getColumnCount());

                    // The column count is stored for the compare loop in the BOTH case.
                    projMatchesTask = orig_task_cur.getColumnCount();
                    int userOrPersonaId = orig_task_cur.getCursorOwnerId();

                    Log.d(TAG, "orig_task_cur size: " + orig_task_cur.getCount() + ", dbTasks size: " + dbTasks.getCount());
                    // The task account must exist before any insert, since insertTask writes its
                    // key and name from the two maps.
                    addNewTaskAccountIfRequired(userOrPersonaId);

                    // No mapping rows: every source task is inserted in cursor order without a
                    // join. The state check before each row can end the loop early.
                    if (dbTasks.getCount() == 0) {
                        Log.d(TAG, "syncTask() call init_sync_task");
                        int taskcnt = orig_task_cur.getCount();
                        orig_task_cur.moveToFirst();

                        for (int i = 0; i < taskcnt; i++) {
                            if (syncStateValueMap.get(SYNC_STATE + userOrPersonaId) == null || "true".equals(syncStateValueMap.get(SYNC_STATE + userOrPersonaId))) {
                                insertTask(ops, oriId, orig_task_cur, userOrPersonaId);
                                insertNeeded++;
                                orig_task_cur.moveToNext();
                            } else {
                                Log.d(TAG, "mSyncThread interrupt ");
                                break;
                            }
                        }
                    } else {
                        // Both sides must be sorted ascending on the key, as the text CursorJoiner
                        // compares, which the queries' ORDER BY clauses provide.
                        CursorJoiner joiner = new CursorJoiner(orig_task_cur, new String[]{"_id"}, dbTasks, new String[]{"_id_original"});

                        for (CursorJoiner.Result result : joiner) {
                            if (syncStateValueMap.get(SYNC_STATE + userOrPersonaId) == null || "true".equals(syncStateValueMap.get(SYNC_STATE + userOrPersonaId))) {
                                switch (result) {
                                    case LEFT:
                                        // A call per LEFT row; once the account is in
                                        // mTaskAccountMap it returns without creating anything.
                                        addNewTaskAccountIfRequired(userOrPersonaId);
                                        insertTask(ops, oriId, orig_task_cur, userOrPersonaId);
                                        insertNeeded++;
                                        break;

                                    case RIGHT:
                                        deleteTask(dbTasks);
                                        deleteNeeded++;
                                        break;

                                    case BOTH:

                                        // The copy's id comes from the mapping database and the
                                        // copy is read back with the same projection, so column
                                        // indexes match on both cursors.
                                        long conTaskId = calendarRcpDb.getConTaskIdForOriTaskId(orig_task_cur.getLong(orig_task_cur.getColumnIndex(BaseColumns._ID)), userOrPersonaId);
                                        Cursor con_task_cur = mContext.getContentResolver().query(DataSyncConstants.TASK_URI, DataSyncConstants.TASK_PROJECTION, BaseColumns._ID + "=?",
                                                new String[]{String.valueOf(conTaskId)}, BaseColumns._ID + " ASC");

                                        if (con_task_cur != null && con_task_cur.moveToNext()) {
                                            boolean cursorEquals = true;
                                            // Columns at the listed fixed positions are skipped,
                                            // as are columns null on both sides; the loop stops at
                                            // the first difference.
                                            for (int i = 1; i < projMatchesTask - 1; i++) {
                                                if (i == 4 || i == 35 || i == 36 || i == 38 || (orig_task_cur.getString(i) == null && con_task_cur.getString(i) == null)) {
                                                    continue;
                                                }
                                                if ((orig_task_cur.getString(i) == null && con_task_cur.getString(i) != null) || (orig_task_cur.getString(i) != null && con_task_cur.getString(i) == null) || !(orig_task_cur.getString(i).equals(con_task_cur.getString(i)))) {
                                                    android.util.Log.d(TAG, "syncTask update ,Column Name  :" + orig_task_cur.getColumnName(i) + " , Values :" + orig_task_cur.getString(i) + "  != " + con_task_cur.getString(i));
                                                    cursorEquals = false;
                                                    break;
                                                }
                                            }
                                            if (!cursorEquals) {
                                                // updateTask builds values from every source column,
                                                // and the copy is updated by its id appended to the
                                                // task URI.
                                                ContentValues val = updateTask(orig_task_cur);
                                                Uri updateUri = ContentUris.withAppendedId(DataSyncConstants.TASK_URI, conTaskId);
                                                if (val != null && updateUri != null) {
                                                    mContext.getContentResolver().update(updateUri, val, null, null);
                                                }
                                                updateNeeded++;
                                            } else
                                                alreadySynced++;
                                        }
                                        if (con_task_cur != null) {
                                            con_task_cur.close();
                                        }
                                        break;
                                }//end of switch
                            } else {
                                Log.d(TAG, "mSyncThread interrupt ");
                                break;
                            }
                        }//end of for
                    }
                    // Applies task inserts still pending, including those left after a break from
                    // the loop.
                    insertTasktoDB(ops, oriId, userOrPersonaId);
                    android.util.Log.d(TAG, "syncTask() completed from userId: " + userOrPersonaId + " - insertions: " + insertNeeded + ", deletions: " + deleteNeeded + ", updates: " + updateNeeded + ", alreadySynced: " + alreadySynced);
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception during syncTask()=" + Log.getStackTraceString(e));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(orig_task_cur);
            closeCursor(dbTasks);
        }

    }

    /**
     * Queues an insert of one source event into the given calendar. Unlike the full copy, the
     * source _id is stored as a string, and description and location are written only when set. If
     * the parent lookup throws, the event is not queued at all.
     */
    private void insertEvent(ArrayList<ContentProviderOperation> opsEvents, ArrayList<Long> origEventIds, CustomCursor origEventCur, int calId, int personaId) {
        if (KNOX_DEBUG)
            Log.d(TAG, "insertEvent(CustomCursor " + origEventCur + ") called");

        ContentValues cv = new ContentValues();
        cv.put(Events.CUSTOM_APP_PACKAGE, origEventCur.getString(origEventCur.getColumnIndex(Events._ID)));
        cv.put(Events.CUSTOM_APP_URI, "Personal_DB");

        cv.put(Events.TITLE, origEventCur.getString(origEventCur.getColumnIndex(Events.TITLE)));
        cv.put(Events.DTSTART, origEventCur.getLong(origEventCur.getColumnIndex(Events.DTSTART)));

        cv.put(Events.EVENT_TIMEZONE, origEventCur.getString(origEventCur.getColumnIndex(Events.EVENT_TIMEZONE)));
        cv.put(Events.ALL_DAY, origEventCur.getInt(origEventCur.getColumnIndex(Events.ALL_DAY)));
        cv.put(Events.RRULE, origEventCur.getString(origEventCur.getColumnIndex(Events.RRULE)));
        if (origEventCur.getString(origEventCur.getColumnIndex(Events.LAST_DATE)) != null) {
            cv.put(Events.LAST_DATE, origEventCur.getLong(origEventCur.getColumnIndex(Events.LAST_DATE)));
            if (KNOX_DEBUG) Log.d(TAG, "insertEvent: Event has a last date");
        }
        cv.put(Events.CALENDAR_ID, calId);
        if (KNOX_DEBUG) Log.d(TAG, "inserting event to calendar id : " + calId);

        if (origEventCur.getString(origEventCur.getColumnIndex(Events.DURATION)) != null) {
            cv.put(Events.DURATION, origEventCur.getString(origEventCur.getColumnIndex(Events.DURATION)));
            if (KNOX_DEBUG) Log.d(TAG, "insertEvent: Event has duration");
        } else {
            cv.put(Events.DTEND, origEventCur.getLong(origEventCur.getColumnIndex(Events.DTEND)));
            if (KNOX_DEBUG) Log.d(TAG, "insertEvent: Event has a dtend");
        }
        if (origEventCur.getString(origEventCur.getColumnIndex(Events.DESCRIPTION)) != null) {
            cv.put(Events.DESCRIPTION, origEventCur.getString(origEventCur.getColumnIndex(Events.DESCRIPTION)));
        }
        if (origEventCur.getString(origEventCur.getColumnIndex(Events.EVENT_LOCATION)) != null) {
            cv.put(Events.EVENT_LOCATION, origEventCur.getString(origEventCur.getColumnIndex(Events.EVENT_LOCATION)));
        }
        if (origEventCur.getString(origEventCur.getColumnIndex(Events._SYNC_ID)) != null) {
            cv.put(Events._SYNC_ID, syncIdTag + origEventCur.getString(origEventCur.getColumnIndex(Events._SYNC_ID)));
        }
        if (origEventCur.getString(origEventCur.getColumnIndex(Events.STATUS)) != null) {
            cv.put(Events.STATUS, origEventCur.getInt(origEventCur.getColumnIndex(Events.STATUS)));
        }
        if (getSetLunarField()) {
            cv.put("setLunar", origEventCur.getLong(origEventCur.getColumnIndex("setLunar")));
        }
        if (origEventCur.getInt(origEventCur.getColumnIndex(Events.SELF_ATTENDEE_STATUS)) != 0) {
            cv.put(Events.SELF_ATTENDEE_STATUS, origEventCur.getInt(origEventCur.getColumnIndex(Events.SELF_ATTENDEE_STATUS)));
        }
        if (origEventCur.getString(origEventCur.getColumnIndex(Events.SYNC_DATA5)) != null) {
            cv.put(Events.SYNC_DATA5, origEventCur.getString(origEventCur.getColumnIndex(Events.SYNC_DATA5)));
        }

        // For an exception row, the parent's copy is found by the source original_id in
        // CUSTOM_APP_PACKAGE. If no copy is found, the event is queued without original fields.
        if (origEventCur.getString(origEventCur.getColumnIndex(Events.ORIGINAL_ID)) != null
                && origEventCur.getString(origEventCur.getColumnIndex(Events.ORIGINAL_SYNC_ID)) != null) {
            if (KNOX_DEBUG)
                Log.d(TAG, "original_id of event titled " + origEventCur.getString(origEventCur.getColumnIndex(Events.TITLE)) + " is " + origEventCur.getString(origEventCur.getColumnIndex(Events.ORIGINAL_ID)) + " and original_sync_id is " + origEventCur.getString(origEventCur.getColumnIndex(Events.ORIGINAL_SYNC_ID)));
            Cursor find_cur = null;
            try {
                find_cur = mContext.getContentResolver().query(DataSyncConstants.CON_EVENT_URI, new String[]{
                                Events._ID, Events._SYNC_ID
                        }, Events.CUSTOM_APP_PACKAGE + "=?",
                        new String[]{
                                origEventCur.getString(origEventCur.getColumnIndex(Events.ORIGINAL_ID))
                        },
                        "_id ASC");
                if (find_cur != null && find_cur.getCount() > 0) {
                    find_cur.moveToFirst();
                    cv.put(Events.ORIGINAL_ID, find_cur.getLong(find_cur.getColumnIndex(BaseColumns._ID)));
                    cv.put(Events.ORIGINAL_SYNC_ID, find_cur.getString(find_cur.getColumnIndex(Events._SYNC_ID)));

                    cv.put(Events.ORIGINAL_INSTANCE_TIME, origEventCur.getLong(origEventCur
                            .getColumnIndex(Events.ORIGINAL_INSTANCE_TIME)));
                    cv.put(Events.ORIGINAL_ALL_DAY, origEventCur.getInt(origEventCur
                            .getColumnIndex(Events.ORIGINAL_ALL_DAY)));
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception during init_syncEvent()=" + Log.getStackTraceString(e));
                return;
            } finally {
                if (find_cur != null) find_cur.close();
            }
        }

        Uri calUri = CalendarContract.Events.CONTENT_URI;

        ContentProviderOperation.Builder opsBuilderEvent = ContentProviderOperation.newInsert(
                calUri.buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(Calendars.ACCOUNT_NAME, "calendar_personal" + personaId)
                        .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                        .build());
        opsBuilderEvent.withValues(cv);
        opsEvents.add(opsBuilderEvent.build());

        // The source id is added in step with the operation, so batch results line up with it.
        origEventIds.add(origEventCur.getLong(origEventCur.getColumnIndex(Events._ID)));

        int batchLimit = 20;
        // At exactly 20 pending operations the batch is applied. insertEventBatch already empties
        // both lists, so the clears that follow find them empty.
        if (opsEvents.size() == batchLimit) {
            insertEventBatch(opsEvents, origEventIds, personaId);
            opsEvents.clear();
            origEventIds.clear();
        }
    }

    /**
     * Applies the pending event inserts, then records a mapping row for each result in one
     * database transaction. The transaction begins only after the provider batch returns, and
     * beginTrans tells the finally block whether there is one to end.
     */
    void insertEventBatch(ArrayList<ContentProviderOperation> opsEvents, ArrayList<Long> origEventIds, int personaId) {
        if (KNOX_DEBUG) Log.d(TAG, " insertEventBatch called " + opsEvents.size() + " -- " + origEventIds.size());
        int insertedCount = 0;
        ContentProviderResult[] insertedIds = null;
        boolean beginTrans = false;
        try {
            if (opsEvents.isEmpty()) {
                Log.d(TAG, " insertEventBatch opsEvents is Empty ");
                return;
            }
            insertedIds = mContext.getContentResolver().applyBatch("com.android.calendar", opsEvents);
            // An empty result means nothing was inserted, so no mapping rows are written; the
            // finally block still clears both lists.
            if (insertedIds == null || insertedIds.length == 0) {
                if (KNOX_DEBUG) Log.d(TAG, " insertEventBatch insertedIds is null or zero ");
                return;
            }
            insertedCount = insertedIds.length;
            calendarRcpDb.beginTransaction();
            beginTrans = true;
            for (int j = 0; j < insertedCount; j++) {
                calendarRcpDb.insertEvent(origEventIds.get(j), ContentUris.parseId(insertedIds[j].uri), personaId);
            }

            calendarRcpDb.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Exception during inserting event, exp = " + Log.getStackTraceString(e));
            if (insertedIds != null) {
                try {
                    // The rollback batch holds only the deletes, not the inserts already applied.
                    opsEvents.clear();
                    for (int j = 0; j < insertedCount; j++) {
                        opsEvents.add(ContentProviderOperation.newDelete(insertedIds[j].uri).build());
                    }
                    mContext.getContentResolver().applyBatch("com.android.calendar", opsEvents);
                } catch (Exception e1) {
                    Log.e(TAG, "Exception during deleteing inserted event, exp = " + Log.getStackTraceString(e));
                }
            }
        } finally {
            // Both lists are always cleared, so a caller never applies the same operations twice.
            if (beginTrans) calendarRcpDb.endTransaction();
            origEventIds.clear();
            opsEvents.clear();
        }
    }

    /**
     * Copies one cursor value under its stored type, so integers stay integers and nulls become
     * explicit nulls. A BLOB column matches no case and is left out of the values.
     */
    private void setContentValue(ContentValues val, Cursor c, int index, String name) {
        switch (c.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                val.putNull(name);
                break;
            case Cursor.FIELD_TYPE_STRING:
                val.put(name, c.getString(index));
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                val.put(name, c.getLong(index));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                val.put(name, c.getFloat(index));
                break;
        }//end switch
    }

    /**
     * Builds one task insert from every source column but column 0. Column 0 is recorded as the
     * source id at the end, so it must be the task's _id. Null due dates are left out, task_order
     * and previousId are not copied, and the account fields are replaced with this user's task
     * account for the owner.
     */
    private void insertTask(ArrayList<ContentProviderOperation> ops, ArrayList<Long> oriId, CustomCursor c, int userOrPersonaId) {
        ContentValues val = new ContentValues();
        if (c != null) {
            int columncnt = c.getColumnCount();
            String[] columnnames = c.getColumnNames();

            for (int i = 1; i < columncnt; i++) {
                if ("due_date".equalsIgnoreCase(columnnames[i])) {
                    if (c.getType(i) == Cursor.FIELD_TYPE_NULL) {
                        //Do Nothing
                    } else {
                        val.put("due_date", c.getLong(i));
                    }
                } else if ("utc_due_date".equalsIgnoreCase(columnnames[i])) {
                    if (c.getType(i) == Cursor.FIELD_TYPE_NULL) {
                        //Do Nothing
                    } else {
                        val.put("utc_due_date", c.getLong(i));
                    }
                } else if ("task_order".equalsIgnoreCase(columnnames[i])) {// not copied
                } else if ("previousId".equalsIgnoreCase(columnnames[i])) {
                } else if ("accountKey".equalsIgnoreCase(columnnames[i])) {
                    val.put("accountKey", mTaskAccountMap.get(userOrPersonaId));
                } else if ("accountName".equalsIgnoreCase(columnnames[i])) {
                    val.put("accountName", mTaskAccountDisplayNameMap.get(userOrPersonaId));
                } else {
                    setContentValue(val, c, i, columnnames[i]);
                }
            }//end of for
            ops.add(ContentProviderOperation.newInsert(DataSyncConstants.TASK_URI).withValues(val).build());
            oriId.add(c.getLong(0));
            // Applied once more than 20 are pending, so batches hold 21 operations.
            if (ops.size() > 20)
                insertTasktoDB(ops, oriId, userOrPersonaId);

            val.clear();
        }
    }

    /**
     * Applies the queued task inserts and records the source-to-copy id pairs. On any failure the
     * provider inserts stay but get no mapping. The DB transaction begins before applyBatch, so
     * endTransaction always has one to end.
     */
    private void insertTasktoDB(ArrayList<ContentProviderOperation> ops, ArrayList<Long> oriId, int userOrPersonaId) {
        ContentProviderResult[] cpr;
        int count = 0;
        if (!ops.isEmpty()) {
            try {
                calendarRcpDb.beginTransaction();
                cpr = mContext.getContentResolver().applyBatch("com.android.calendar", ops);
                count = cpr.length;
                for (int i = 0; i < count; i++) {
                    calendarRcpDb.insertTask(oriId.get(i), ContentUris.parseId(cpr[i].uri), userOrPersonaId);
                }
                calendarRcpDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                calendarRcpDb.endTransaction();
                ops.clear();
                oriId.clear();
            }
        }
    }

    /**
     * Builds the update values for a task from its source row. Unlike insertTask, null due dates
     * are written as nulls, so a due date removed at the source is removed from the copy. The
     * account fields use the cursor's owner id. Returns null only for a null cursor.
     */
    private ContentValues updateTask(CustomCursor c) {
        ContentValues val = null;
        val = new ContentValues();
        if (c != null) {
            int columncnt = c.getColumnCount();
            String[] columnnames = c.getColumnNames();

            for (int i = 1; i < columncnt; i++) {
                if ("due_date".equalsIgnoreCase(columnnames[i])) {
                    if (c.getType(i) == Cursor.FIELD_TYPE_NULL) {
                        val.putNull("due_date");
                    } else {
                        val.put("due_date", c.getLong(i));
                    }
                } else if ("utc_due_date".equalsIgnoreCase(columnnames[i])) {
                    if (c.getType(i) == Cursor.FIELD_TYPE_NULL) {
                        val.putNull("utc_due_date");
                    } else {
                        val.put("utc_due_date", c.getLong(i));
                    }
                } else if ("task_order".equalsIgnoreCase(columnnames[i])) {// not copied
                } else if ("previousId".equalsIgnoreCase(columnnames[i])) {
                } else if ("accountKey".equalsIgnoreCase(columnnames[i])) {
                    val.put("accountKey", mTaskAccountMap.get(c.getCursorOwnerId()));
                } else if ("accountName".equalsIgnoreCase(columnnames[i])) {
                    val.put("accountName", mTaskAccountDisplayNameMap.get(c.getCursorOwnerId()));
                } else {
                    setContentValue(val, c, i, columnnames[i]);
                }
            }//end of for
        } else {
            val = null;
        }
        return val;
    }

    /**
     * Reads three ids from the mapping row: its own _id, the copy's _id_container and the source's
     * _id_original. The copy is deleted first, then the mapping row by its own id.
     */
    private void deleteEvent(Cursor c) {
        if (KNOX_DEBUG) Log.d(TAG, "deleteEvent(Cursor c) called");
        long db_id = c.getLong(c.getColumnIndex("_id"));
        long con_event_id = c.getLong(c.getColumnIndex("_id_container"));
        long orig_event_id = c.getLong(c.getColumnIndex("_id_original"));

        int noOfDeletes = mContext.getContentResolver().delete(DataSyncConstants.CON_EVENT_URI,
                BaseColumns._ID + "=?", new String[]{String.valueOf(con_event_id)});
        if (KNOX_DEBUG)
            Log.d(TAG, "deleteEvent: Number of events deleted (should always be 1): " + noOfDeletes);

        int noOfDeletesDB = calendarRcpDb.deleteEvent("_id=" + db_id);
        if (KNOX_DEBUG)
            Log.d(TAG, "deleteEvent: Number of events deleted in local DB (should also be 1): " + noOfDeletesDB);

    }

    /**
     * Same order as deleteEvent: the provider copy is deleted by _id_container, then the mapping
     * row by its own _id.
     */
    private void deleteTask(Cursor c) {
        long db_id = c.getLong(c.getColumnIndex("_id"));
        long con_task_id = c.getLong(c.getColumnIndex("_id_container"));

        int noOfDeletes = mContext.getContentResolver().delete(DataSyncConstants.TASK_URI,
                BaseColumns._ID + "=?", new String[]{String.valueOf(con_task_id)});

        if (KNOX_DEBUG)
            Log.d(TAG, "deleteTask: Number of tasks deleted (should always be 1): " + noOfDeletes);
        int noOfDeletesDB = calendarRcpDb.deleteTask("_id=" + db_id);

        if (KNOX_DEBUG)
            Log.d(TAG, "deleteTask: Number of tasks deleted in local DB (should also be 1): " + noOfDeletesDB);
    }

    /**
     * Synchronized so the two queue threads cannot both find no stored URI and create two
     * calendars for the same owner. Returns true when a calendar was already stored or was just
     * created, and false only when creation failed.
     */
    private synchronized boolean addNewCalendarIfRequired(int userOrPersonaId) {
        boolean resultFlag = true;

        if (mCalendarSharedPreferences == null ||
                mCalendarSharedPrefsEditor == null) {

            mCalendarSharedPreferences = mContext.getSharedPreferences(
                    "created_calendars_uris_per_persona_shared_prefs", Context.MODE_PRIVATE);
            mCalendarSharedPrefsEditor = mCalendarSharedPreferences.edit();
        }
        String userOrPersonaIdStr = String.valueOf(userOrPersonaId);
        String uriStr = mCalendarSharedPreferences.getString(userOrPersonaIdStr, null);
        if (uriStr != null) {
            if (KNOX_DEBUG)
                Log.d(TAG, "DataSyncService.addNewCalendarIfRequired(): calendar found for the userOrPersonaId: " + userOrPersonaIdStr + "; uri = " + uriStr);
        } else {

            Uri calendarUri = addNewCalendar(userOrPersonaId);

            if (calendarUri != null) {
                // Committed synchronously, so the preferences read made right after this call in
                // the sync methods finds the URI.
                mCalendarSharedPrefsEditor.putString(userOrPersonaIdStr, calendarUri.toString());
                mCalendarSharedPrefsEditor.commit();
                if (KNOX_DEBUG)
                    Log.d(TAG, "DataSyncService new Calendar Added during addNewCalendarIfRequired(): " + calendarUri.toString());
                if (KNOX_DEBUG)
                    Log.d(TAG, "DataSyncService new Calendar Added during addNewCalendarIfRequired() Id is  = " + ContentUris.parseId(calendarUri));

            } else {
                if (KNOX_DEBUG)
                    Log.d(TAG, "DataSyncService.addNewCalendarIfRequired(): calendar not exists; uri = null; cannot create calendar for the userOrPersonaId: " + userOrPersonaIdStr);
                resultFlag = false;
            }
        }
        return resultFlag;
    }

    /**
     * Inserts a local calendar named after the persona. Persona 0 is named "personal". If the
     * persona lookup fails the calendar is named after the persona id.
     */
    private Uri addNewCalendar(int userPersonaId) {
        if (KNOX_DEBUG) Log.d(TAG, "addNewCalendar() called");
        if (PERFORMANCE_DEBUG) Log.d(TAG, "addNewCalendar() called");
        PersonaManager mPersona;
        PersonaInfo personaInfo;
        UserManager um;
        String mUserName = null;
        UserInfo ui;
        // Fallback name used when the persona lookup below throws, e.g. "My calendars (12)".
        String mCalendarAccountName = "My calendars (" + userPersonaId + ")";

        if (userPersonaId == 0) {
            mCalendarAccountName = "My calendars (personal)";
        } else {
            try {
                mPersona = (PersonaManager) mContext.getSystemService("persona");
                personaInfo = mPersona.getPersonaInfo(userPersonaId);
                um = (UserManager) mContext.getSystemService(mContext.USER_SERVICE);
                ui = um.getUserInfo(personaInfo.id);

                // The display name comes from the persona manager for this persona type, and from
                // the user record otherwise.
                if (personaInfo.isECContainer()) {
                    mUserName = mPersona.getECName(personaInfo.id);
                } else {
                    mUserName = ui.name;
                }
                mCalendarAccountName = "My calendars (" + mUserName + ")";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ContentValues calValues = new ContentValues();
        calValues.put(Calendars.ACCOUNT_NAME, "calendar_personal" + userPersonaId);
        calValues.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);

        calValues.put(Calendars.NAME, mCalendarAccountName);
        calValues.put(Calendars.CALENDAR_DISPLAY_NAME, mCalendarAccountName);
        // The color depends only on the final display name: the personal name, one fixed persona
        // name, or any other name.
        if (mCalendarAccountName.equals("My calendars (personal)")) {
            calValues.put(Calendars.CALENDAR_COLOR, 0xFF00FF00);
        } else if (mCalendarAccountName.equals("My calendars (KNOX)")) {
            calValues.put(Calendars.CALENDAR_COLOR, 0xFFCCCCCC);
        } else {
            calValues.put(Calendars.CALENDAR_COLOR, 0xFFFF00FF);
        }
        // The calendar gets the read-only access level in the provider's access scale.
        calValues.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
        calValues.put(Calendars.SYNC_EVENTS, "1");
        calValues.put(Calendars.OWNER_ACCOUNT, true);
        calValues.put(Calendars.VISIBLE, 1);

        Uri calUri = CalendarContract.Calendars.CONTENT_URI;
        calUri = calUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "calendar_personal" + userPersonaId)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();

        Uri uri;
        try {
            // On failure the URI is null, and addNewCalendarIfRequired then stores nothing and
            // returns false.
            uri = mContext.getContentResolver().insert(calUri, calValues);
            if (KNOX_DEBUG) Log.d(TAG, " calInsertedUri: " + uri);

        } catch (Exception e) {
            uri = null;
            Log.e(TAG, "Exception while adding account to Calendar Provider "
                    + "Please re initialize returning false from init_makeCalendar "
                    + Log.getStackTraceString(e));
        }
        return uri;
    }

    /**
     * Takes the digits after the last underscore: "task_personal_12" gives 12. A non-numeric tail
     * throws NumberFormatException to the caller.
     */
    private int parsePersonaId(String val) {
        int ret = Integer.parseInt(val.substring(val.lastIndexOf("_") + 1, val.length()));
        Log.d(TAG, "parsePersonaId " + val + ":" + ret);
        return ret;
    }

    /**
     * Loads every task account whose _sync_account starts with "task_personal_" into both maps. A
     * row is kept only when its display name is not null; rows already in the maps are replaced.
     */
    private void initializeTaskAccountMap() {
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(DataSyncConstants.TASK_ACCOUNT_URI,
                    new String[]{
                            BaseColumns._ID
                            , "_sync_account_key"
                            , "_sync_account"
                            , "displayName"
                    }
                    , "_sync_account like 'task_personal_%'"
                    , null
                    , null
            );
            while (c != null && c.moveToNext()) {
                int accountKey = c.getInt(1);
                int personaId = parsePersonaId(c.getString(2));
                String displayName = c.getString(3);
                if (personaId != -1 && displayName != null) {
                    mTaskAccountMap.put(personaId, accountKey);
                    mTaskAccountDisplayNameMap.put(personaId, displayName);
                }
                Log.d(TAG, "TaskAccountMap : " + mTaskAccountMap.toString());
                Log.d(TAG, "mTaskAccountDisplayNameMap : " + mTaskAccountDisplayNameMap.toString());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Loads the maps from the provider when either is empty. Returns false when the account
     * already exists and true when one was just created; after creation addNewTaskAccount has
     * already put it in both maps.
     */
    private synchronized boolean addNewTaskAccountIfRequired(int userOrPersonaId) {
        boolean ret = true;
        if (mTaskAccountMap.size() == 0 || mTaskAccountDisplayNameMap.size() == 0) {
            initializeTaskAccountMap();
        }

        if (mTaskAccountMap.get(userOrPersonaId) != null) {
            ret = false;
        } else {
            Uri taskUri = addNewTaskAccount(userOrPersonaId);
            Log.d(TAG, "addNewTaskAccountIfRequired() added TaskAccount _id : " + ContentUris.parseId(taskUri));
        }

        return ret;
    }

    /**
     * Creates a task account for a persona with the next free key: the highest existing
     * _sync_account_key plus 1, so a highest key of 3 gives 4. The name falls back to the persona
     * id, as in addNewCalendar.
     */
    private Uri addNewTaskAccount(int userPersonaId) {
        if (KNOX_DEBUG) Log.d(TAG, "addNewTaskAccount() called");
        if (PERFORMANCE_DEBUG) Log.d(TAG, "addNewTaskAccount() called");
        PersonaManager mPersona;
        PersonaInfo personaInfo;
        UserManager um;
        String mUserName = null;
        UserInfo ui;
        String mTaskAccountName = "My task (" + userPersonaId + ")";
        int accountKey = 0;
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(DataSyncConstants.TASK_ACCOUNT_URI,
                    new String[]{"max(_sync_account_key)"}, null, null, null);
            if (c != null) {
                c.moveToNext();
                accountKey = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (userPersonaId == 0) {
            mTaskAccountName = "My task (personal)";
        } else {
            try {
                mPersona = (PersonaManager) mContext.getSystemService("persona");
                personaInfo = mPersona.getPersonaInfo(userPersonaId);
                um = (UserManager) mContext.getSystemService(mContext.USER_SERVICE);
                ui = um.getUserInfo(personaInfo.id);

                if (personaInfo.isECContainer()) {
                    mUserName = mPersona.getECName(personaInfo.id);
                } else {
                    mUserName = ui.name;
                }
                mTaskAccountName = "My task (" + mUserName + ")";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ContentValues taskValues = new ContentValues();
        taskValues.put("_sync_account", "task_personal_" + userPersonaId);
        taskValues.put("_sync_account_key", accountKey + 1);
        taskValues.put("_sync_account_type", CalendarContract.ACCOUNT_TYPE_LOCAL);
        taskValues.put("selected", 1);
        taskValues.put("displayName", mTaskAccountName);

        Uri uri;
        try {
            uri = mContext.getContentResolver().insert(DataSyncConstants.TASK_ACCOUNT_URI, taskValues);
            // The maps are updated only when the insert returned without throwing, so later task
            // copies use this key and name.
            mTaskAccountMap.put(userPersonaId, accountKey + 1);
            mTaskAccountDisplayNameMap.put(userPersonaId, mTaskAccountName);
            if (KNOX_DEBUG) Log.d(TAG, " calInsertedUri: " + uri);

        } catch (Exception e) {
            uri = null;
            Log.e(TAG, "Exception while adding account to Calendar Provider "
                    + "Please re initialize returning false from addNewTask "
                    + Log.getStackTraceString(e));
        }
        return uri;
    }

    /**
     * Null-tolerant and ignores errors from close, so the sync methods can close the same cursor
     * from more than one finally block.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes every provider event of account "calendar_personal<id>", then the mapping rows with
     * that persona. Mapping rows are removed only when the provider removed at least one event,
     * and the result is true only when exactly one mapping row was removed.
     */
    private boolean deleteEventForPersona(int personaID) {
        boolean result = false;

        try {
            if (KNOX_DEBUG) Log.d(TAG, " deleteEventForPersona personaID : " + personaID);
            int noOfDeletes = mContext.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    Calendars.ACCOUNT_NAME + "=?", new String[]{"calendar_personal" + personaID});

            if (KNOX_DEBUG)
                Log.d(TAG, "deleteEventForPersona: Number of events deleted : " + noOfDeletes);

            if (noOfDeletes >= 1) {
                int noOfDeletesDB = calendarRcpDb.deleteEvent("_id_persona=" + personaID);

                if (KNOX_DEBUG)
                    Log.d(TAG, "deleteEventForPersona: Number of events deleted in local DB : " + noOfDeletesDB);

                if (noOfDeletesDB == 1) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " deleteEventForPersona : Exception while deleting Event " + e);
        }
        return result;
    }

    /**
     * The calendar is deleted through the sync-adapter URI for its account, matched by account
     * name. True when at least one calendar row was removed.
     */
    private boolean deleteCalForPersona(int personaID) {
        boolean result = false;

        try {
            if (KNOX_DEBUG) Log.d(TAG, " deleteCalForPersona personaID : " + personaID);
            Uri calUri = CalendarContract.Calendars.CONTENT_URI;
            calUri = calUri.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(Calendars.ACCOUNT_NAME, "calendar_personal" + personaID)
                    .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build();


            int noOfDeletes = mContext.getContentResolver().delete(calUri,
                    Calendars.ACCOUNT_NAME + "=?", new String[]{"calendar_personal" + personaID});

            if (KNOX_DEBUG)
                Log.d(TAG, "deleteCalForPersona: Number of Cal deleted (Should be 1): " + noOfDeletes);

            if (noOfDeletes >= 1) {
                result = true;
            }

        } catch (Exception e) {
            Log.e(TAG, " deleteCalForPersona : Exception while deleting Calendar " + e);
        }
        return result;
    }

    /**
     * Removes the persona's calendar URI from the preferences, then clears the first-run flag:
     * always when this process's user id is not 0, and on user 0 only when the mapping database
     * holds no events. A cleared flag sends the next sync down the full-copy path.
     */
    boolean deleteSharedPrefsForPersona(int personaID) {
        boolean result = false;
        Cursor eventsCursor = null;
        if (KNOX_DEBUG)
            Log.d(TAG, " deleteSharedPrefsForPersona : Need to delete SP for deleted personaID : " + personaID);

        try {
            mCalendarSharedPreferences = mContext.getSharedPreferences(
                    "created_calendars_uris_per_persona_shared_prefs",
                    Context.MODE_PRIVATE);
            mCalendarSharedPrefsEditor = mCalendarSharedPreferences.edit();
            mCalendarSharedPrefsEditor.remove(String.valueOf(personaID));
            mCalendarSharedPrefsEditor.commit();

            if (UserHandle.myUserId() != 0) {
                setFirstTimePreference(false);
            } else {
                eventsCursor = calendarRcpDb.getAllEvents(null);
                if (eventsCursor == null || eventsCursor.getCount() == 0) {
                    setFirstTimePreference(false);
                } else {
                    Log.d(TAG, "No. Of Records from LocalDB:event_raw_count: " + eventsCursor.getCount());
                }
            }
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "deleteSharedPrefsForPersona : " + "Exception while deleting SP " + e);
        } finally {
            if (eventsCursor != null) {
                eventsCursor.close();
            }
        }
        return result;
    }

    /**
     * The account key comes from mTaskAccountMap, reloaded from the provider when empty. Mapping
     * rows are removed only when the provider removed at least one task; true only in that case.
     */
    private boolean deleteTaskForPersona(int personaID) {
        boolean result = false;

        try {
            Log.d(TAG, " deleteTaskForPersona personaID : " + personaID);
            if (mTaskAccountMap.size() == 0 || mTaskAccountDisplayNameMap.size() == 0) {
                initializeTaskAccountMap();
            }

            if (mTaskAccountMap.get(personaID) != null) {
                int noOfDeletes = mContext.getContentResolver().delete(DataSyncConstants.TASK_URI,
                        "accountKey=?", new String[]{String.valueOf(mTaskAccountMap.get(personaID))});

                if (noOfDeletes >= 1) {
                    calendarRcpDb.deleteTask("personaId=" + personaID);
                    result = true;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, " deleteTaskForPersona : Exception while deleting task " + e);
        }
        return result;
    }

    /**
     * Finds the account row by its "task_personal_<id>" name and deletes it by _id. When no row
     * matches, reading column 0 throws and the catch returns false.
     */
    private boolean deleteTaskAccountForPersona(int personaID) {
        boolean result = false;
        Cursor c = null;
        try {
            if (KNOX_DEBUG) Log.d(TAG, " deleteTaskAccountForPersona personaID : " + personaID);

            c = mContext.getContentResolver().query(DataSyncConstants.TASK_ACCOUNT_URI,
                    new String[]{
                            BaseColumns._ID
                    }
                    , "_sync_account=?"
                    , new String[]{"task_personal_" + personaID}
                    , null
            );
            if (c != null) {
                c.moveToNext();
                int id = c.getInt(0);
                Uri deleteUri = ContentUris.withAppendedId(DataSyncConstants.TASK_ACCOUNT_URI, id);

                if (deleteUri != null) {
                    int noOfDeletes = mContext.getContentResolver().delete(deleteUri, null, null);
                    if (noOfDeletes >= 1) {
                        result = true;
                    }
                } else {
                    if (KNOX_DEBUG) Log.d(TAG, " deleteTaskAccountForPersona deleteUri == null");
                }

            } else {
                if (KNOX_DEBUG) Log.d(TAG, " deleteTaskAccountForPersona c == null");
            }
        } catch (Exception e) {
            Log.e(TAG, " deleteTaskAccountForPersona : Exception while deleting Calendar " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Queries Events with a null projection, which returns every column, and checks for
     * "setLunar". The result is stored in the finally block, so an exception stores false.
     */
    private boolean isExistLunarField() {
        Cursor cursor = null;
        try {
            int num = -1;
            cursor = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                num = cursor.getColumnIndex("setLunar");
            }
            if (num == -1) {
                mSetLunarField = false;
            } else {
                mSetLunarField = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mSetLunarField = false;
        } finally {
            closeCursor(cursor);
            Log.d(TAG, "isExistLunarField() == " + mSetLunarField);
            SharedPreferences firstTimePrefs = mContext.getSharedPreferences("firsttimepref", Context.MODE_PRIVATE);
            SharedPreferences.Editor firstTimeEditor = firstTimePrefs.edit();
            firstTimeEditor.putBoolean("firstTime_lunar_field_Calendar", mSetLunarField);
            firstTimeEditor.commit();
        }

        return mSetLunarField;
    }

    /**
     * Only the map entry for this user changes; the sync loops of that user read it before each
     * row.
     */
    private void changeSyncState(final ConcurrentLinkedQueue<String> queue, int user_id, String state) {
        syncStateValueMap.put(SYNC_STATE + user_id, state);

    }

    /**
     * Each delete started from an empty queue gets its own thread; that thread then drains the
     * queue through onTaskComplete.
     */
    private void startDeletingProcess(final ConcurrentLinkedQueue<String> queue, final int user_id) {
        Log.d(TAG, "startDeletingProcess for user " + user_id);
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
     * Same sequence as performSync: do the work, remove the head, then chain to the next request
     * in the queue.
     */
    private void performDelete(final ConcurrentLinkedQueue<String> queue, int user_id) {
        Log.d(TAG, "running delete thread..");
        deletePersonaData(user_id);
        removeFromQueue(queue, "DELETE_USER" + user_id);
        onTaskComplete(queue, user_id, "DELETE_USER" + user_id);
    }

    /**
     * Removes the head only when it is this request. The service stops when both queues are empty,
     * even while the other queue's thread may still be finishing a request. It stops with the
     * start id read before the queues are checked, so a request started after that keeps it
     * running.
     */
    private void removeFromQueue(Queue<String> queue, String request) {
        if (queue.peek() != null) {
            if (queue.peek().equals(request)) {
                Log.d(TAG, " removing from the queue " + request);
                queue.remove();
            }
        }

        int startId = mLastStartId;
        if (queueOne.isEmpty() && queueTwo.isEmpty()) {
            Log.d(TAG, " both queues are empty stopping service");
            stopSelf(startId);
        } else {
            Log.d(TAG, "Both queues are not empty so not stopping service");
            Log.d(TAG, " queueone values " + queueOne + " queuetwo value " + queueTwo);
        }
    }

    /**
     * Scans the keys of the calendar preferences, which are owner ids as strings; a non-numeric
     * key is logged and skipped. True when any key equals the given id.
     */
    private boolean checkIfDeletionIsRequired(int user_id) {

        boolean result = false;
        if (mCalendarSharedPreferences == null) {
            mCalendarSharedPreferences = mContext.getSharedPreferences(
                    "created_calendars_uris_per_persona_shared_prefs", Context.MODE_PRIVATE);
        }
        Map<String, ?> syncedUsers = mCalendarSharedPreferences.getAll();


        for (Map.Entry<String, ?> entry : syncedUsers.entrySet()) {
            Log.d(TAG, " user whose data is synced in this user = " + entry.getKey());
            String str = entry.getKey();
            try {
                int syncedUserId = Integer.parseInt(str);
                if (syncedUserId == user_id) {
                    result = true;
                    break;
                }

            } catch (NumberFormatException nfe) {
                Log.w(TAG, " NumberFormatException  = " + nfe);
            }
        }
        return result;
    }

    /**
     * Both empty gives queue one. With one queue empty, the busy queue is used only if it holds
     * this user's request, else the empty one. With both busy, queue one if it holds this user's
     * request, else queue two. Example: queue one [DO_SYNC5] and queue two empty: user 7 gets
     * queue two, user 5 gets queue one.
     */
    private void setQueueVariableForWhichQueueToUse(int user_id) {
        if (queueOne.isEmpty()) {
            Log.d(TAG, " q1 empty");
            if (queueTwo.isEmpty()) {
                useQueueOne = true;
                useQueueTwo = false;
            } else {
                if (queueTwo.contains("DO_SYNC" + user_id) || queueTwo.contains("DELETE_USER" + user_id)) {
                    useQueueTwo = true;
                    useQueueOne = false;
                } else {
                    useQueueOne = true;
                    useQueueTwo = false;
                }
            }
        } else {
            if (queueTwo.isEmpty()) {
                Log.d(TAG, " q2 empty");
                if (queueOne.contains("DO_SYNC" + user_id) || queueOne.contains("DELETE_USER" + user_id)) {
                    useQueueOne = true;
                    useQueueTwo = false;
                } else {
                    useQueueTwo = true;
                    useQueueOne = false;
                }
            } else {
                if (queueOne.contains("DO_SYNC" + user_id) || queueOne.contains("DELETE_USER" + user_id)) {
                    useQueueOne = true;
                    useQueueTwo = false;
                } else {
                    useQueueTwo = true;
                    useQueueOne = false;
                }
            }
        }
        Log.d(TAG, " value of q1 " + useQueueOne + " and q2 " + useQueueTwo);
    }


    /**
     * Runs the new head on the calling thread, whichever user it is for; a request queued behind
     * another user's is started here.
     */
    private void onTaskComplete(final ConcurrentLinkedQueue<String> queue, int user, String request) {
        Log.d(TAG, "onThreadComplete queue " + queue);
        if (queue.peek() != null) {
            // The id is rebuilt by removing every non-digit: "DELETE_USER12" gives 12. The request
            // is then run by its exact string, with this method as its next step.
            user = Integer.parseInt(queue.peek().replaceAll("\\D", ""));
            if (queue.peek().equals("DELETE_USER" + user)) {
                performDelete(queue, user);
            } else if (queue.peek().equals("DO_SYNC" + user)) {
                performSync(queue, user);
            }
        }
    }

    /**
     * Writes the current lunar flag and then the first-run flag into "firsttimepref", committing
     * after each.
     */
    private void setFirstTimePreference(boolean value) {
        Log.d(TAG, "setFirstTimePreference , value :" + value);
        SharedPreferences firstTimePrefs = mContext.getSharedPreferences("firsttimepref", Context.MODE_PRIVATE);
        SharedPreferences.Editor firstTimeEditor = firstTimePrefs.edit();
        firstTimeEditor.putBoolean("firstTime_lunar_field_Calendar", mSetLunarField);
        firstTimeEditor.commit();

        firstTimeEditor.putBoolean("firstTime_Calendar", value);
        firstTimeEditor.commit();
    }

    /**
     * Default false, so a device that never completed a full copy takes the full-copy path in
     * doSync.
     */
    private boolean getFirstTimePreference() {
        Log.d(TAG, "getFirstTimePreference");
        SharedPreferences firstTimePrefs = mContext.getSharedPreferences("firsttimepref", Context.MODE_PRIVATE);
        return firstTimePrefs.getBoolean("firstTime_Calendar", false);
    }

}
