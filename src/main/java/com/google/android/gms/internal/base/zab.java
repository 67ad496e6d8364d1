/*
 * Server-side Binder base: it registers itself as the local interface for a descriptor. onTransact
 * checks that descriptor on incoming calls before handing them to O0, which subclasses override.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zab extends Binder implements IInterface
{

	protected zab(String s) {
		attachInterface(this, s);
	}

	@Override
	public final IBinder asBinder() {
		return this;
	}

	protected boolean O0(int i, Parcel parcel, Parcel parcel2, int i2) {
		throw null;
	}

	@Override
	public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
		// Codes above 16777215 go to Binder's own handling first and skip the descriptor check.
		if (i > 16777215) {
			if (super.onTransact(i, parcel, parcel2, i2)) {
				return true;
			}
		} else {
			parcel.enforceInterface(getInterfaceDescriptor());
		}
		return O0(i, parcel, parcel2, i2);
	}
}
