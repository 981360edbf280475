/*
 * Answers queryProvider in the calling process. It packs the query arguments and a reply Messenger
 * into a binderBundle and runs the calendar provider service when providerName is Calendar, or the
 * contacts provider service for any other name, by calling onHandleIntent through reflection. It
 * returns a copy of the rows in the RESULT reply, tagged with the requested user id, or null when
 * no RESULT arrives; a reflection failure becomes a RemoteException.
 */
package android.content;

import android.app.Application;
import android.app.IntentService;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.samsung.knox.rcp.components.calendar.provider.RCPCalendarProvider;
import com.samsung.knox.rcp.components.contacts.provider.RCPContactsProvider;

import java.lang.reflect.Method;

/**
 * Stand-in for the device framework's bridge service, which the syncers reach through the binder
 * of the "proxy" Messenger. {@link Stub} does the bridge's part: it runs the app's provider service
 * of the other user (one process stands for every user here) with the "binderBundle" it reads,
 * takes the Messenger reply and copies its rows before the provider closes its cursor. The copy
 * carries the id of the user it was asked for.
 */
public interface IBridgeService extends IInterface {

    CustomCursor queryProvider(String providerName, String resourceName, int userId, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) throws RemoteException;

    class Stub extends Binder implements IBridgeService {
        private static final String DESCRIPTOR = "android.content.IBridgeService";
        private final Context mContext;

        public Stub(Context context) {
            mContext = context;
            attachInterface(this, DESCRIPTOR);
        }

        public static IBridgeService asInterface(IBinder binder) {
            return binder == null ? null : (IBridgeService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public CustomCursor queryProvider(String providerName, String resourceName, final int userId,
                String[] projection, String selection, String[] selectionArgs, String sortOrder)
                throws RemoteException {
            final CustomCursor[] reply = new CustomCursor[1];
            IMessenger.Stub replyTo = new IMessenger.Stub() {
                @Override
                public void send(Message msg) {
                    CustomCursor result = ((Bundle) msg.obj).getParcelable("RESULT");
                    if (result != null) {
                        CursorWindow window = new CursorWindow("bridge");
                        DatabaseUtils.cursorFillWindow(result, 0, window);
                        reply[0] = new CustomCursor(window);
                        reply[0].setColumnNames(result.getColumnNames());
                        reply[0].setCursorOwnerId(userId);
                    }
                }
            };
            Bundle binderBundle = new Bundle();
            binderBundle.putParcelable("messenger", new Messenger(replyTo));
            binderBundle.putString("providerName", providerName);
            binderBundle.putString("resourceName", resourceName);
            binderBundle.putInt("containerId", userId);
            binderBundle.putStringArray("projection", projection);
            binderBundle.putString("selection", selection);
            binderBundle.putStringArray("selectionArgs", selectionArgs);
            binderBundle.putString("sortOrder", sortOrder);
            IntentService provider = "Calendar".equals(providerName)
                    ? new RCPCalendarProvider() : new RCPContactsProvider();
            provider.attach(mContext, null, provider.getClass().getName(), null,
                    (Application) mContext.getApplicationContext(), null);
            try {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(provider, new Intent().putExtra("binderBundle", binderBundle));
            } catch (ReflectiveOperationException e) {
                throw new RemoteException(e.toString());
            }
            return reply[0];
        }
    }
}
