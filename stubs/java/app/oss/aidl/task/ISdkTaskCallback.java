// Stand-in for the game center's AIDL callback app.oss.aidl.task.ISdkTaskCallback (the udid task result).
package app.oss.aidl.task;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISdkTaskCallback extends IInterface {
    void onTaskResult(String result) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this has no asInterface, so no proxy can wrap a received
     * callback binder.
     */
    abstract class Stub extends Binder implements ISdkTaskCallback {
        static final String DESCRIPTOR = "app.oss.aidl.task.ISdkTaskCallback";
        static final int TRANSACTION_ON_TASK_RESULT = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_ON_TASK_RESULT) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onTaskResult(data.readString());
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }
}
