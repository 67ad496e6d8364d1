/*
 * Client-side proxy for a Binder interface. g() starts a request parcel stamped with the interface
 * descriptor; the caller writes its arguments and hands the parcel to one of three senders, each
 * of which recycles it. G0 sends a one-way call, n waits for the reply only to rethrow a remote
 * exception, and h returns the reply, which the caller must recycle.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface
{

	private final IBinder a;
	private final String b;

	protected zaa(IBinder iBinder, String descriptor)
	{
		this.a = iBinder;
		this.b = descriptor;
	}

	@Override
	public final IBinder asBinder()
	{
		return a;
	}

	protected final void G0(int i, Parcel parcel)
	{
		try
		{
			try
			{
				// Flag 1 is FLAG_ONEWAY, so no reply parcel is passed and the call does not wait.
				a.transact(i, parcel, null, 1);
			} finally {
				parcel.recycle();
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	protected final Parcel g()
	{
		Parcel obtain = Parcel.obtain();
		obtain.writeInterfaceToken(b);
		return obtain;
	}

	protected final Parcel h(int i, Parcel parcel) throws RemoteException
	{
		Parcel obtain = Parcel.obtain();
		try
		{
			a.transact(i, parcel, obtain, 0);
			obtain.readException();
			return obtain;
		} catch (RuntimeException e) {
			obtain.recycle();
			throw e;
		} finally {
			parcel.recycle();
		}
	}

	protected final void n(int i, Parcel parcel)
	{
		try
		{
			Parcel obtain = Parcel.obtain();
			try
			{
				a.transact(i, parcel, obtain, 0);
				obtain.readException();
			} finally {
				parcel.recycle();
				obtain.recycle();
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// passes a checked exception on without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
