package core.app.common.prefs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Binder interface of a clone's preferences service (hand-written in the shape AIDL generates).
 * The clone side extends {@link Stub}; the app talks to it through {@link Stub.Proxy}.
 * <p>
 * Values travel encoded as "type:value", the type being one of "String", "Integer", "Long",
 * "Float", "Boolean" or "String set" (the items of a set one per line); a null encoded value
 * deletes the key.
 */
public interface IPreferencesService extends IInterface {

    /** Names of the clone's preference files, e.g. "com.x_preferences.xml". */
    List<String> getFileNames() throws RemoteException;

    /** Every entry of one preference file, key to encoded value. */
    Map<String, String> getPreferences(String fileName) throws RemoteException;

    /** Stores one encoded value in the file, or deletes the key when it is null. */
    void setPreference(String fileName, String key, @Nullable String encodedValue) throws RemoteException;

    /** Stops the clone so that it reads the edited files when it starts again. */
    void forceStop() throws RemoteException;

    abstract class Stub extends Binder implements IPreferencesService {
        /**
         * Both sides must use this exact string; enforceInterface rejects calls whose token
         * differs.
         */
        public static final String DESCRIPTOR = "core.app.common.prefs.IPreferencesService";

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION that both sides must agree on.
         * Reordering or inserting one breaks a peer built with the old numbering.
         */
        static final int TRANSACTION_getFileNames = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPreferences = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setPreference = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_forceStop = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Records the descriptor for queryLocalInterface, which asInterface here never uses.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Wraps the binder in a {@link Proxy}. Unlike generated AIDL code this does not return a
         * local implementation, since the callers work with the proxy type; calls always go
         * through a Parcel. Null for a null binder.
         */
        public static IPreferencesService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A Proxy is returned even in-process, so every call is marshalled through a Parcel.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's getInterfaceDescriptor query.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getFileNames: {
                    // Throws SecurityException when the caller's token is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    List<String> result = getFileNames();
                    // The reply must match what Proxy reads: first the no-exception header, then
                    // the result.
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
                }

                case TRANSACTION_getPreferences: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileName = data.readString();
                    Map<String, String> result = getPreferences(fileName);
                    reply.writeNoException();
                    // Written as a generic map; Proxy reads it back with readHashMap.
                    reply.writeMap(result);
                    return true;
                }

                case TRANSACTION_setPreference: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileName = data.readString();
                    String key = data.readString();
                    // Read in the order Proxy writes them: file, key, value. A null value arrives
                    // as null and deletes the key.
                    String encodedValue = data.readString();
                    setPreference(fileName, key, encodedValue);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_forceStop: {
                    data.enforceInterface(DESCRIPTOR);
                    forceStop();
                    reply.writeNoException();
                    return true;
                }

                default:
                    // Codes not handled here go to Binder, which handles its own system codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Client side: marshals each call into a transaction on the remote binder. */
        public static class Proxy implements IPreferencesService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List<String> getFileNames() throws RemoteException {
                // Parcels come from a pool and go back in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that blocks the calling thread until the
                    // clone replies.
                    remote.transact(TRANSACTION_getFileNames, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise it
                    // consumes the header.
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            @SuppressWarnings({"unchecked", "deprecation"})
            public Map<String, String> getPreferences(String fileName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(fileName);
                    remote.transact(TRANSACTION_getPreferences, data, reply, 0);
                    reply.readException();
                    // Keys and values are Strings, so the class loader is not needed to read them.
                    // readHashMap is deprecated from API 33.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPreference(String fileName, String key, @Nullable String encodedValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(fileName);
                    data.writeString(key);
                    // A null string is written and read back as null, which the service treats as
                    // a deletion.
                    data.writeString(encodedValue);
                    remote.transact(TRANSACTION_setPreference, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void forceStop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_forceStop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
