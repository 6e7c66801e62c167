package com.velrevel.library;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback the MediaToolBox service calls with each state of a job (a Bundle keyed "STATE",
 * "MESSAGE", ...). Both processes must share the same copy of this interface.
 */
public interface IMediaToolBoxTaskCallback extends IInterface {

  public void onTaskStateChange(Bundle data) throws RemoteException;

  public static abstract class Stub extends Binder implements IMediaToolBoxTaskCallback {
    private static final String DESCRIPTOR = "com.velrevel.library.IMediaToolBoxTaskCallback";

    static final int TRANSACTION_onTaskStateChange = IBinder.FIRST_CALL_TRANSACTION;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Null for a null binder, the local object when both sides share a process, otherwise a Proxy.
     */
    public static IMediaToolBoxTaskCallback asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IMediaToolBoxTaskCallback))) {
        return ((IMediaToolBoxTaskCallback) iin);
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onTaskStateChange: {
          data.enforceInterface(DESCRIPTOR);
          // 0 means a null Bundle, anything else means a Bundle follows (as Proxy writes it)
          Bundle arg0;
          if ((0 != data.readInt())) {
            arg0 = Bundle.CREATOR.createFromParcel(data);
          }
          else {
            arg0 = null;
          }
          this.onTaskStateChange(arg0);
          reply.writeNoException();
          return true;
        }
        default: {

        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IMediaToolBoxTaskCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void onTaskStateChange(Bundle data) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((data != null)) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onTaskStateChange, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
