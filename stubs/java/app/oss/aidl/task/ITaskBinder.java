// Stand-in for the game center's AIDL service app.oss.aidl.task.ITaskBinder (the udid task), client side.
package app.oss.aidl.task;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskBinder extends IInterface {
    void registerCallback(ISdkTaskCallback callback) throws RemoteException;

    void unregisterCallback(ISdkTaskCallback callback) throws RemoteException;

    void start() throws RemoteException;

    /**
     * An AIDL-generated Stub extends Binder and implements the interface for a service to return;
     * this one only holds asInterface.
     */
    abstract class Stub {
        static final String DESCRIPTOR = "app.oss.aidl.task.ITaskBinder";

        public static ITaskBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITaskBinder ? (ITaskBinder) local : new Proxy(binder);
        }

        private static class Proxy implements ITaskBinder {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(ISdkTaskCallback callback) throws RemoteException {
                call(IBinder.FIRST_CALL_TRANSACTION, callback);
            }

            @Override
            public void unregisterCallback(ISdkTaskCallback callback) throws RemoteException {
                call(IBinder.FIRST_CALL_TRANSACTION + 1, callback);
            }

            @Override
            public void start() throws RemoteException {
                call(IBinder.FIRST_CALL_TRANSACTION + 2, null);
            }

            private void call(int code, ISdkTaskCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Generated AIDL proxies write a null binder for a null callback; this one
                    // writes nothing then.
                    if (callback != null) {
                        data.writeStrongBinder(callback.asBinder());
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
