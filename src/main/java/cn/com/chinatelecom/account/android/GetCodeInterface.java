package cn.com.chinatelecom.account.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GetCodeInterface extends IInterface {
    public void registerCallback(CallbackAidlInterface callback);
    public void requestGetCode(String appId, String appKey,int rawdata, CallbackAidlInterface callback);

    public static abstract class GetCodeStub extends Binder implements GetCodeInterface {
        private final static String DESCRIPTOR = "cn.com.chinatelecom.account.android.IEAccountGetCodeInterface";

        public GetCodeStub() {
            this.attachInterface(this,DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int Transaction, Parcel mReply, Parcel mParcel,
            int flags) throws RemoteException {
            switch (Transaction) {
                case INTERFACE_TRANSACTION:
                    mParcel.writeString(DESCRIPTOR);
                    return true;
                case 2:
                    mReply.enforceInterface(DESCRIPTOR);
                    CallbackAidlInterface callback = CallbackAidlInterface.CallbackStub.asInterface(mReply.readStrongBinder());
                    registerCallback(callback);
                    mParcel.writeNoException();
                    return true;
                case 1:
                    mReply.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    String _arg1;
                    int _arg2;
                    _arg0 = mReply.readString();
                    _arg1 = mReply.readString();
                    _arg2 = mReply.readInt();
                    CallbackAidlInterface kCallback = CallbackAidlInterface.CallbackStub.asInterface(mReply.readStrongBinder());
                    this.requestGetCode(_arg0, _arg1, _arg2, kCallback);
                    mParcel.writeNoException();
                    return true;

            }
            return super.onTransact(Transaction, mReply, mParcel, flags);
        }
    }
}
