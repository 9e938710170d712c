package com.zalbefen.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUserServiceCallback extends IInterface {
	String DESCRIPTOR = "com.zalbefen.server.IUserServiceCallback";

	public abstract void onServiceConnected(IBinder service, String verificationToken) throws RemoteException;

	public abstract void onServiceDisconnected() throws RemoteException;

	public abstract void onServiceStartFailed(int error, String message) throws RemoteException;

	abstract class Stub extends Binder implements IUserServiceCallback {
		static final int TRANSACTION_onServiceConnected = 2;

		static final int TRANSACTION_onServiceDisconnected = 3;

		static final int TRANSACTION_onServiceStartFailed = 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IUserServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder from the same process returns the local object, so calls skip parceling.
			var iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IUserServiceCallback) {
				return (IUserServiceCallback) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			String descriptor = DESCRIPTOR;
			// Codes 1 through 16777215 are the user call range (FIRST_CALL_TRANSACTION to
			// LAST_CALL_TRANSACTION). Only these carry an interface token, so only they are
			// checked against DESCRIPTOR.
			if (code >= 1 && code <= 16777215) {
				data.enforceInterface(descriptor);
			}
			// 1598968902 is IBinder.INTERFACE_TRANSACTION, which asks for the descriptor. It must
			// be answered before the switch.
			if (code == 1598968902) {
				reply.writeString(descriptor);
				return true;
			}
			switch (code) {
				case TRANSACTION_onServiceConnected: {
					// Read in the same order Proxy writes: the binder first, then the token.
					IBinder _arg0 = data.readStrongBinder();
					String _arg1 = data.readString();
					onServiceConnected(_arg0, _arg1);
					break;
				}
				case TRANSACTION_onServiceDisconnected: {
					onServiceDisconnected();
					break;
				}
				case TRANSACTION_onServiceStartFailed: {
					int _arg0 = data.readInt();
					String _arg1 = data.readString();
					onServiceStartFailed(_arg0, _arg1);
					break;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
			return true;
		}

		public static class Proxy implements IUserServiceCallback {
			private IBinder mRemote;

			public Proxy(IBinder remote) {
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
			public void onServiceConnected(IBinder service, String verificationToken) throws RemoteException {
				var _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(service);
					_data.writeString(verificationToken);
					// Flag 1 is IBinder.FLAG_ONEWAY, so there is no reply parcel and this call
					// returns without waiting for the callee to run. The same holds for the other
					// two methods.
					mRemote.transact(TRANSACTION_onServiceConnected, _data, null, 1);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onServiceDisconnected() throws RemoteException {
				var _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onServiceDisconnected, _data, null, 1);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onServiceStartFailed(int error, String message) throws RemoteException {
				var _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(error);
					_data.writeString(message);
					mRemote.transact(TRANSACTION_onServiceStartFailed, _data, null, 1);
				} finally {
					_data.recycle();
				}
			}
		}
	}

	/**
	 * No-op implementation whose asBinder returns null.
	 */
	class Default implements IUserServiceCallback {
		@Override
		public void onServiceConnected(IBinder service, String verificationToken) {
		}

		@Override
		public void onServiceDisconnected() {
		}

		@Override
		public void onServiceStartFailed(int error, String message) {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
