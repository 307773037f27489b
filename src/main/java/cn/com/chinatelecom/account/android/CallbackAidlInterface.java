/*
 * Defines a Binder contract for four result callbacks, each carrying one string: phone, token,
 * error and auth result. CallbackStub is the receiving side. Its onTransact reads the transaction
 * code, unpacks the string and calls the matching abstract method. CallbackProxy is the sending
 * side. Each of its methods writes the interface token and the string, calls transact with the
 * same code, and rethrows any exception the stub wrote back. Both sides must agree on the
 * numbering 1 to 4 and on DESCRIPTOR.
 */
package cn.com.chinatelecom.account.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CallbackAidlInterface extends IInterface {

    public void onPhoneResult(String phone) throws RemoteException;

    public void onTokenResult(String token) throws RemoteException;

    public void onErrorResult(String error) throws RemoteException;

    public void onAuthCallback(String result) throws RemoteException;

    public static abstract class CallbackStub extends Binder implements CallbackAidlInterface {

        /**
         * Interface token the proxy writes before each argument and enforceInterface checks on
         * arrival, so both ends must hold the same string.
         */
        private final static String DESCRIPTOR = "cn.com.chinatelecom.account.android.IEAccountCallbackAidlInterface";

        public CallbackStub() {
        }

        /**
         * 转换 Binder 对象为 AIDL 接口
         */
        public static CallbackAidlInterface asInterface(IBinder obj) {
            // A null binder gives a null interface, so callers must check the result before using
            // it.
            if ((obj == null)) {
                return null;
            }
            // A local interface registered under DESCRIPTOR is returned as is, so calls skip
            // parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof CallbackAidlInterface))) {
                return ((CallbackAidlInterface) iin);
            }
            // Any other binder is wrapped so each call is marshalled into a transaction.
            return new CallbackProxy(obj);

        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
            int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Codes map 1 to phone, 2 to token, 3 to error and 4 to auth callback, the same
            // numbers CallbackProxy passes to transact.
            switch (code) {
                case 1:
                    // enforceInterface throws a SecurityException when the token in the parcel
                    // does not match, so the callback is not invoked.
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onPhoneResult(_arg0);
                    // Marks a normal return, which the proxy's readException consumes without
                    // throwing.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(descriptor);
                    _arg0 = data.readString();
                    this.onTokenResult(_arg0);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(descriptor);
                    _arg0 = data.readString();
                    this.onErrorResult(_arg0);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(descriptor);
                    _arg0 = data.readString();
                    this.onAuthCallback(_arg0);
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
            }
            // Unknown codes fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * 远程 Binder 的代理
         */
        private static class CallbackProxy implements CallbackAidlInterface {

            /**
             * The binder of the other process; every call goes through its transact.
             */
            private IBinder remote;

            CallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPhoneResult(String phone) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(phone);
                    // Flags 0 make the call synchronous, so it blocks until the stub has replied.
                    this.remote.transact(1, data, _reply, 0);
                    // Rethrows an exception the stub recorded in place of writeNoException.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTokenResult(String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(token);
                    this.remote.transact(2, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onErrorResult(String error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);
                    this.remote.transact(3, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAuthCallback(String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(result);
                    this.remote.transact(4, data, _reply, 0);
                    _reply.readException();
                }  finally {
                    _reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
