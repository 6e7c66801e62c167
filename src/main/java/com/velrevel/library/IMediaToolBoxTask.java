/*
 * Defines a binder interface through which a client hands job bundles and callback objects to a
 * service, gets a string from buyTicket, stops a job by uuid, and registers or unregisters
 * callbacks. The service side extends Stub, whose onTransact reads each call's arguments from a
 * Parcel and runs the matching method. The client side gets a Proxy from asInterface, and the
 * Proxy writes those arguments in the same order before calling transact. Stub and Proxy share the
 * descriptor and the transaction codes, so both must keep the same argument order and numbering
 * for each method.
 */
package com.velrevel.library;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaToolBoxTask extends IInterface {

  /**
   * Returns the string the Proxy reads from the reply after the Stub writes the implementation's
   * result.
   */
  public String buyTicket() throws RemoteException;

  public void startJob(Bundle jobData,IMediaToolBoxTaskCallback cb) throws RemoteException;

  public void stopCurrentJob(String uuid) throws RemoteException;

  public void registerCallback(java.lang.String uuid, IMediaToolBoxTaskCallback cb) throws RemoteException;

  public void unRegisterCallback(java.lang.String packageName) throws RemoteException;

  public static abstract class Stub extends Binder implements IMediaToolBoxTask {
    /**
     * Written first into every request parcel as the interface token, and checked by
     * enforceInterface on the receiving side, so a parcel meant for another interface is rejected
     * before any argument is read.
     */
    private static final String DESCRIPTOR = "com.velrevel.library.IMediaToolBoxTask";

    /**
     * The codes are consecutive offsets from FIRST_CALL_TRANSACTION, for example startJob is
     * FIRST_CALL_TRANSACTION + 1. Renumbering or inserting a method changes which method a peer
     * built with the old numbering reaches.
     */
    static final int TRANSACTION_buyTicket = IBinder.FIRST_CALL_TRANSACTION;

    static final int TRANSACTION_startJob = IBinder.FIRST_CALL_TRANSACTION + 1;

    static final int TRANSACTION_stopCurrentJob = IBinder.FIRST_CALL_TRANSACTION + 2;

    static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 3;

    static final int TRANSACTION_unRegisterCallback = IBinder.FIRST_CALL_TRANSACTION + 4;

    public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface return it
      // directly when caller and service share a process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Returns null for a null binder, the local object itself when the binder lives in this
     * process (calls then skip marshalling), and otherwise a Proxy that sends each call through
     * transact.
     */
    public static IMediaToolBoxTask asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IMediaToolBoxTask))) {
        return ((IMediaToolBoxTask) iin);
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
        // The framework's interface query is answered with the descriptor, with no interface token
        // check.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_buyTicket: {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _result = this.buyTicket();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_startJob: {
          data.enforceInterface(DESCRIPTOR);
          Bundle arg0;
          // A leading int marks whether a Bundle follows: 0 means the caller passed null, and any
          // other value means a Bundle was written right after it, matching the 1 or 0 the Proxy
          // writes in startJob.
          if ((0 != data.readInt())) {
            arg0 = Bundle.CREATOR.createFromParcel(data);
          }
          else {
            arg0 = null;
          }
          // A null binder written by the Proxy for a missing callback reaches startJob as a null
          // callback.
          IMediaToolBoxTaskCallback cb = IMediaToolBoxTaskCallback.Stub.asInterface(data.readStrongBinder());
          this.startJob(arg0,cb);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopCurrentJob: {
          data.enforceInterface(DESCRIPTOR);
          String uuid = data.readString();
          this.stopCurrentJob(uuid);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerCallback: {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          _arg0 = data.readString();
          IMediaToolBoxTaskCallback _arg1;
          _arg1 = IMediaToolBoxTaskCallback.Stub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unRegisterCallback: {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.unRegisterCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        default: {

        }
      }
      // Codes not handled above fall through to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IMediaToolBoxTask {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public String buyTicket() throws RemoteException {
        // Both parcels come from the shared pool and are recycled in finally, so they go back to
        // the pool even when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_buyTicket, _data, _reply, 0);
          // Rethrows an exception that the Stub side reported in the reply, and it must run before
          // the result string is read because the exception header comes first in the reply.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public void startJob(Bundle jobData,IMediaToolBoxTaskCallback cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Mirrors the flag the Stub reads: 1 followed by the bundle contents, or 0 alone for a
          // null bundle.
          if ((jobData != null)) {
            _data.writeInt(1);
            jobData.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // A null callback is sent as a null binder, not as an error.
          _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
          mRemote.transact(Stub.TRANSACTION_startJob, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void stopCurrentJob(String uuid) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(uuid);
          mRemote.transact(Stub.TRANSACTION_stopCurrentJob, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void registerCallback(java.lang.String uuid, IMediaToolBoxTaskCallback cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(uuid);
          _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
          mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void unRegisterCallback(java.lang.String packageName) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(packageName);
          mRemote.transact(Stub.TRANSACTION_unRegisterCallback, _data, _reply, 0);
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
