package app.base.core.monitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Binder interface of a clone's file-access log (hand-written in the shape AIDL generates). The
 * clone side extends {@link Stub}; the app polls it through {@link Stub.Proxy}.
 */
public interface FileAccessService extends IInterface {

    /**
     * The entries logged after the given time, keyed by their time in millis (keys are unique),
     * each "<millis> <message>"; null when file-access monitoring is off for the clone.
     */
    @Nullable
    Map<Long, String> getEntriesSince(long sinceMillis) throws RemoteException;

    abstract class Stub extends Binder implements FileAccessService {
        public static final String DESCRIPTOR = "app.base.core.monitor.FileAccessService";

        /**
         * Both sides must use the same code, so Stub and Proxy share this constant.
         */
        static final int TRANSACTION_getEntriesSince = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // This registers the object for its descriptor. asInterface below does not look it up.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Wraps the binder in a {@link Proxy}, the type the monitor casts to; a local
         * implementation is not returned directly. Null for a null binder.
         */
        public static FileAccessService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A Proxy is returned even in the same process, so every call goes through transact
            // and parcelling.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the binder's interface query with this descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getEntriesSince: {
                    // Rejects a parcel whose token is not DESCRIPTOR. The token is the one Proxy
                    // writes with writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    long sinceMillis = data.readLong();
                    Map<Long, String> result = getEntriesSince(sinceMillis);
                    // The no-exception marker comes before the map. Proxy reads it with
                    // readException in the same order.
                    reply.writeNoException();
                    // A null map is written as a marker that readHashMap turns back into null, so
                    // "monitoring off" reaches the caller.
                    reply.writeMap(result);
                    return true;
                }

                default:
                    // Unknown codes fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Client side: marshals each call into a transaction on the remote binder. */
        public static class Proxy implements FileAccessService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            @Nullable
            @SuppressWarnings({"unchecked", "deprecation"})
            public Map<Long, String> getEntriesSince(long sinceMillis) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(sinceMillis);
                    // Flags 0 make the call synchronous: it blocks until the clone replies.
                    remote.transact(TRANSACTION_getEntriesSince, data, reply, 0);
                    reply.readException();
                    // readHashMap returns a HashMap of the written Long keys and String values.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    // The parcels are recycled in finally, so they return to the pool even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
