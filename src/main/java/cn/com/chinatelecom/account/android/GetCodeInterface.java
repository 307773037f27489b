/*
 * Server side of a Binder contract for asking for a code. A client either registers a
 * CallbackAidlInterface or sends appId, appKey, mode and a callback in one call. GetCodeStub
 * attaches itself under DESCRIPTOR, so a lookup in the same process finds the object directly. Its
 * onTransact decodes incoming parcels by code. Results go back through the callback's own
 * transactions, not the reply parcel. There is no proxy here, so a caller must write the token and
 * the arguments in the order the stub reads them.
 */
package cn.com.chinatelecom.account.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GetCodeInterface extends IInterface {
    public void registerCallback(CallbackAidlInterface callback);
    public void requestGetCode(String appId, String appKey,int mode, CallbackAidlInterface callback);

    public static abstract class GetCodeStub extends Binder implements GetCodeInterface {
        private final static String DESCRIPTOR = "cn.com.chinatelecom.account.android.IEAccountGetCodeInterface";

        public GetCodeStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object in the same
            // process.
            this.attachInterface(this,DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
            int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Code 2 carries only a callback binder.
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder turns into a null callback, which is passed on unchecked.
                    CallbackAidlInterface callback = CallbackAidlInterface.CallbackStub.asInterface(data.readStrongBinder());
                    registerCallback(callback);
                    reply.writeNoException();
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    String _arg1;
                    int _arg2;
                    // Read order must match the writer: string, string, int, then the callback
                    // binder.
                    _arg0 = data.readString();
                    _arg1 = data.readString();
                    _arg2 = data.readInt();
                    CallbackAidlInterface requestCallback = CallbackAidlInterface.CallbackStub.asInterface(data.readStrongBinder());
                    this.requestGetCode(_arg0, _arg1, _arg2, requestCallback);
                    // The reply holds only the success marker; any result arrives through the
                    // callback.
                    reply.writeNoException();
                    return true;

            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
