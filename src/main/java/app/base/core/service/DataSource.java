package app.base.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Binder interface of a clone's runtime data: its view hierarchy (layout inspector) and its host
 * list (hosts blocker). Hand-written in the shape AIDL generates: the clone side extends
 * {@link Stub}, the app talks to it through {@link Stub.Proxy}.
 * <p>
 * A view is a map with "hash" (Integer), "class", "id" and "text" (String, text and id may be
 * missing), "visible", "enabled" and "checked" (Boolean, present only where they apply) and
 * "children" (a list of such maps, only for view groups). Actions are HIGHLIGHT, UN_HIGHLIGHT
 * (hash -1: every view), SHOW, HIDE, ENABLE, DISABLE, CHECK, UNCHECK, CLICK, FOCUS and SET_TEXT
 * (value = the new text).
 * <p>
 * Hosts map to true (allowed), false (blocked) or null (ignored); a null map means that host
 * blocking is off for the clone.
 */
public interface DataSource extends IInterface {

    /** The view trees of the clone's windows, one map per window root. */
    List<Map<String, Object>> getViewHierarchy() throws RemoteException;

    /** Performs one action on the view with this hash; true when it was done. */
    boolean performViewAction(int viewHash, String action, @Nullable String value) throws RemoteException;

    /** The hosts the clone contacted with their state, or null when blocking is off. */
    @Nullable
    Map<String, Boolean> getBlockedHosts() throws RemoteException;

    /** Applies the given host states; a null state marks a host ignored. */
    void setBlockedHosts(Map<String, Boolean> patch) throws RemoteException;

    /**
     * Clone side: dispatches incoming transactions to the abstract methods.
     */
    abstract class Stub extends Binder implements DataSource {
        public static final String DESCRIPTOR = "app.base.core.service.DataSource";

        /**
         * Proxy and Stub must use the same code for each call. A new call takes the next free
         * number.
         */
        static final int TRANSACTION_getViewHierarchy = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_performViewAction = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBlockedHosts = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setBlockedHosts = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Wraps the binder in a {@link Proxy}, which is the type the activities cast to;
         * a local implementation is not returned directly. Null for a null binder.
         */
        public static DataSource asInterface(IBinder binder) {
            // Same contract as generated AIDL: no binder, no interface.
            if (binder == null) {
                return null;
            }
            // Even an in-process Stub is wrapped, so every call goes through transact and
            // parceling.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        @SuppressWarnings({"unchecked", "deprecation"})
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the descriptor query that Binder makes for interface checks.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getViewHierarchy: {
                    // Throws if the caller wrote another interface token, so a parcel meant for
                    // another interface is never read.
                    data.enforceInterface(DESCRIPTOR);
                    List<Map<String, Object>> result = getViewHierarchy();
                    // The Proxy reads the exception header before the result, so this must come
                    // first.
                    reply.writeNoException();
                    // Nested maps and lists go through writeValue, so only parcelable value types
                    // may appear in a view map.
                    reply.writeList(result);
                    return true;
                }

                case TRANSACTION_performViewAction: {
                    data.enforceInterface(DESCRIPTOR);
                    int viewHash = data.readInt();
                    String action = data.readString();
                    // The value may be null for actions without one. readString returns null for
                    // it.
                    String value = data.readString();
                    boolean result = performViewAction(viewHash, action, value);
                    reply.writeNoException();
                    // A boolean travels as an int. The Proxy treats any nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_getBlockedHosts: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<String, Boolean> result = getBlockedHosts();
                    reply.writeNoException();
                    // A null map is written as length -1 and read back as null, which keeps
                    // "blocking off" distinct from an empty map.
                    reply.writeMap(result);
                    return true;
                }

                case TRANSACTION_setBlockedHosts: {
                    data.enforceInterface(DESCRIPTOR);
                    // Null host states survive the parcel, so "ignored" entries still arrive as
                    // null.
                    Map<String, Boolean> patch = data.readHashMap(getClass().getClassLoader());
                    setBlockedHosts(patch);
                    reply.writeNoException();
                    return true;
                }

                default:
                    // Unknown codes get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Client side: marshals each call into a transaction on the remote binder. */
        public static class Proxy implements DataSource {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            @SuppressWarnings({"unchecked", "deprecation"})
            public List<Map<String, Object>> getViewHierarchy() throws RemoteException {
                // Both parcels are recycled in finally, also when transact or readException
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getViewHierarchy, data, reply, 0);
                    reply.readException();
                    // Maps in the list arrive as HashMap, with children as nested lists.
                    return reply.readArrayList(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean performViewAction(int viewHash, String action, @Nullable String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(viewHash);
                    data.writeString(action);
                    data.writeString(value);
                    remote.transact(TRANSACTION_performViewAction, data, reply, 0);
                    reply.readException();
                    // Matches the Stub's 1/0 encoding.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            @Nullable
            @SuppressWarnings({"unchecked", "deprecation"})
            public Map<String, Boolean> getBlockedHosts() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getBlockedHosts, data, reply, 0);
                    reply.readException();
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setBlockedHosts(Map<String, Boolean> patch) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null patch arrives at the Stub as a null map.
                    data.writeMap(patch);
                    remote.transact(TRANSACTION_setBlockedHosts, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
