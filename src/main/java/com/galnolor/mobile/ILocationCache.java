/*
 * Binder IPC contract for a location cache that can be turned on and off and queried for a
 * Location and for enabled, locked and not-permitted states. It follows the AIDL pattern. Stub is
 * the service-side Binder: it decodes incoming transactions and calls the abstract methods. Proxy
 * is the client side: it encodes each call into a Parcel and sends it through transact.
 * asInterface chooses between a local object and a Proxy. Both sides must agree on the
 * TRANSACTION_* codes, on the interface token written first, and on the reply order: exception
 * status, then result. Default answers every call with null or false.
 */
package com.galnolor.mobile;

public interface ILocationCache extends android.os.IInterface {

    String DESCRIPTOR = "com.galnolor.mobile.ILocationCache";

    void turnOn() throws android.os.RemoteException;

    void turnOff() throws android.os.RemoteException;

    android.location.Location get() throws android.os.RemoteException;

    boolean isEnabled() throws android.os.RemoteException;

    boolean isLocked() throws android.os.RemoteException;

    boolean notPermitted() throws android.os.RemoteException;


    /** Default implementation for ILocationCache. */
    public static class Default implements ILocationCache {
        @Override
        public void turnOn() throws android.os.RemoteException {
        }

        @Override
        public void turnOff() throws android.os.RemoteException {
        }

        @Override
        public android.location.Location get() throws android.os.RemoteException {
            // Returns null, and the boolean queries below all answer false, so callers can use
            // Default where no service is bound.
            return null;
        }

        @Override
        public boolean isEnabled() throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean isLocked() throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean notPermitted() throws android.os.RemoteException {
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            // asBinder returns null, so a Default instance has no Binder to hand to another
            // process.
            return null;
        }
    }


    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements ILocationCache {

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.galnolor.mobile.ILocationCache interface,
         * generating a proxy if needed.
         */
        public static ILocationCache asInterface(android.os.IBinder obj) {
            if ((obj == null))
                return null;

            // Callers in the same process get the Stub itself, and their calls run directly
            // without parceling; otherwise a Proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILocationCache)))
                return ((ILocationCache) iin);

            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            // Only codes in the user call range carry an interface token; enforceInterface rejects
            // a parcel whose token does not match DESCRIPTOR.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface(descriptor);

            switch (code) {
                // Answers the binder framework's descriptor query with the name this stub was
                // registered under.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }

                case TRANSACTION_turnOn: {
                    this.turnOn();
                    // writeNoException has to come before any result, because the Proxy's
                    // readException reads this status first.
                    reply.writeNoException();
                } return true;

                case TRANSACTION_turnOff: {
                    this.turnOff();
                    reply.writeNoException();
                } return true;

                case TRANSACTION_get: {
                    android.location.Location _result = this.get();
                    reply.writeNoException();
                    // A null Location is sent as a 0 flag with no body, so the client gets null
                    // back.
                    _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } return true;

                case TRANSACTION_isEnabled: {
                    boolean _result = this.isEnabled();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; Proxy reads any
                    // non-zero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                } return true;

                case TRANSACTION_isLocked: {
                    boolean _result = this.isLocked();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                } return true;

                case TRANSACTION_notPermitted: {
                    boolean _result = this.notPermitted();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                } return true;

            }
            // Codes not listed above go to Binder's default handling, which returns false for
            // codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy implementation for ILocationCache. */
        private static class Proxy implements ILocationCache {
            /**
             * All calls are sent through this remote binder; asBinder returns it, so the proxy can
             * be passed on as the same binder.
             */
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }
            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void turnOn() throws android.os.RemoteException {
                // Parcels come from the pool and go back in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes a blocking call that waits for the reply, so readException can
                    // rethrow here an exception written by the service.
                    mRemote.transact(Stub.TRANSACTION_turnOn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void turnOff() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_turnOff, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.location.Location get() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.location.Location _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_get, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag written by _Parcel.writeTypedObject, then rebuilds
                    // the Location through its CREATOR only if the flag is non-zero.
                    _result = _Parcel.readTypedObject(_reply, android.location.Location.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isEnabled() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isEnabled, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int is read as true, mirroring the 1/0 written by onTransact.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public boolean isLocked() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isLocked, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean notPermitted() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_notPermitted, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION in method order. Stub and Proxy
         * both use these constants, and the process on the other end must use the same numbers.
         */
        static final int TRANSACTION_turnOn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_turnOff = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_get = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_isLocked = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_notPermitted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    }


    /**
     * Helpers for a nullable Parcelable: a leading int tells whether a value follows.
     * readTypedObject and writeTypedObject must stay mirror images, or the rest of the reply is
     * misread.
     */
    public static class _Parcel {
        private static <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
            if ((0 != parcel.readInt()))
                return c.createFromParcel(parcel);
            else
                return null;
        }

        private static <T extends android.os.Parcelable> void writeTypedObject(
                android.os.Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                // parcelableFlags, PARCELABLE_WRITE_RETURN_VALUE for results, is passed through to
                // the value's writeToParcel.
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
