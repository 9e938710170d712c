/*
 * Defines a Binder callback through which one process tells another that a service connected
 * (passing its binder and a token string), disconnected, or failed to start with an error code and
 * message. The receiving side subclasses Stub, whose onTransact reads each call's arguments in the
 * order Proxy wrote them and dispatches to the abstract methods. The sending side gets a Proxy
 * from asInterface, and each of its calls becomes a one-way transaction.
 */
package com.zalbefen.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUserServiceCallback extends IInterface {
	/**
	 * Proxy writes this string as the interface token and Stub checks it, so both ends must use
	 * the same value.
	 */
	String DESCRIPTOR = "com.zalbefen.server.IUserServiceCallback";

	public abstract void onServiceConnected(IBinder service, String verificationToken) throws RemoteException;

	public abstract void onServiceDisconnected() throws RemoteException;

	public abstract void onServiceStartFailed(int error, String message) throws RemoteException;

	abstract class Stub extends Binder implements IUserServiceCallback {
		/**
		 * Stub and Proxy must agree on these codes. They start at 2, so code 1, which is
		 * FIRST_CALL_TRANSACTION, has no case and goes to Binder's default handling.
		 */
		static final int TRANSACTION_onServiceConnected = 2;

		static final int TRANSACTION_onServiceDisconnected = 3;

		static final int TRANSACTION_onServiceStartFailed = 4;

		public Stub() {
			// Registers this object as the local implementation, which lets asInterface in the
			// same process return it directly rather than wrapping it.
			attachInterface(this, DESCRIPTOR);
		}

		public static IUserServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A non-null result means the binder lives in this process, so calls go straight to
			// the object without parceling.
			var iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IUserServiceCallback) {
				return (IUserServiceCallback) iin;
			}
			// Otherwise the binder belongs to another process, and each call is marshalled into a
			// Parcel.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only the user call range carries an interface token, so only it is checked against
			// DESCRIPTOR.
			if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			// INTERFACE_TRANSACTION asks for the descriptor. It must be answered before the switch.
			if (code == IBinder.INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			switch (code) {
				case TRANSACTION_onServiceConnected: {
					// The read order must mirror Proxy.onServiceConnected: the binder first, then
					// the token string.
					IBinder service = data.readStrongBinder();
					String verificationToken = data.readString();
					onServiceConnected(service, verificationToken);
					break;
				}
				case TRANSACTION_onServiceDisconnected: {
					onServiceDisconnected();
					break;
				}
				case TRANSACTION_onServiceStartFailed: {
					// The int comes before the string, matching the write order in
					// Proxy.onServiceStartFailed.
					int error = data.readInt();
					String message = data.readString();
					onServiceStartFailed(error, message);
					break;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
			// Nothing is written to reply for these codes, because the proxy sends them one-way.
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
				var data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(service);
					data.writeString(verificationToken);
					// FLAG_ONEWAY: there is no reply parcel, and this call returns without waiting
					// for the callee to run. The same holds for the other two methods.
					mRemote.transact(TRANSACTION_onServiceConnected, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the pooled parcel even when transact throws
					// RemoteException.
					data.recycle();
				}
			}

			@Override
			public void onServiceDisconnected() throws RemoteException {
				var data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onServiceDisconnected, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onServiceStartFailed(int error, String message) throws RemoteException {
				var data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(error);
					data.writeString(message);
					mRemote.transact(TRANSACTION_onServiceStartFailed, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}

	/**
	 * Empty implementations that ignore every callback.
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
			// Returns null because no Binder object backs this no-op implementation.
			return null;
		}
	}
}
