package android.content;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the device framework's file-move callback interface. The bridge hands its binder
 * on inside a Messenger; Stub.asInterface gives the callback back in this process.
 */
public interface IRCPInterfaceCallback extends IInterface {

    void onComplete(List<String> srcPaths, int destinationUserId, int successCnt) throws RemoteException;

    void onDone(String srcPath, int destinationUserId) throws RemoteException;

    void onFail(String srcPath, int destinationUserId, int errorCode) throws RemoteException;

    void onProgress(String srcPath, int destinationUserId, int progress) throws RemoteException;

    abstract class Stub extends Binder implements IRCPInterfaceCallback {
        private static final String DESCRIPTOR = "android.content.IRCPInterfaceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRCPInterfaceCallback asInterface(IBinder binder) {
            // Unlike AIDL stubs, a remote binder gives null here, not a proxy.
            return binder == null ? null : (IRCPInterfaceCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
