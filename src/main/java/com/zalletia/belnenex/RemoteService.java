/*
 * Defines a Binder interface for setting a root directory, stopping, and querying a port and a
 * running flag. Its stub turns incoming transactions into calls on a local implementation, and its
 * proxy sends getPort as a transaction. asInterface returns the local object when the binder lives
 * in the same process and otherwise wraps it in the proxy. Each transaction starts with the
 * interface token, which the stub checks before reading arguments. Each reply starts with an
 * exception marker, which the proxy reads before the result.
 */
package com.zalletia.belnenex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface under the descriptor "com.zalletia.belnenex.IHttpServer"; both sides must use the
 * same descriptor and transaction codes.
 */
public interface RemoteService extends IInterface {
    void setRootDirectory(String rootDirectory);

    void stop();

    int getPort() throws RemoteException;

    boolean isRunning();

    abstract class RemoteServiceStub extends Binder implements RemoteService {
        public RemoteServiceStub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process finds it and asInterface skips the proxy.
            this.attachInterface(this, "com.zalletia.belnenex.IHttpServer");
        }

        /**
         * Cast an IBinder object into a RemoteService interface, generating a
         * proxy if needed.
         */
        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.zalletia.belnenex.IHttpServer");
            if (((iin != null) && (iin instanceof RemoteService))) {
                return ((RemoteService) iin);
            }
            return new RemoteServiceStub.HttpServerProxy(obj);
        }

        public static RemoteService getDefaultImpl() {
            return RemoteServiceStub.HttpServerProxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every case writes reply.writeNoException before any result, matching the proxy's
         * readException call; unknown codes go to Binder's default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                // Lets a caller ask which descriptor this binder serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.zalletia.belnenex.IHttpServer");
                    return true;
                }
                case TRANSACTION_setRootDirectory: {
                    data.enforceInterface("com.zalletia.belnenex.IHttpServer");
                    String path = data.readString();
                    this.setRootDirectory(path);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface("com.zalletia.belnenex.IHttpServer");
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPort: {
                    data.enforceInterface("com.zalletia.belnenex.IHttpServer");
                    int res = this.getPort();
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface("com.zalletia.belnenex.IHttpServer");
                    boolean res = this.isRunning();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(res ? 1 : 0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class HttpServerProxy implements RemoteService {
            /**
             * Fallback that getPort uses when transact reports the code was not handled; it is
             * read through getDefaultImpl.
             */
            public static RemoteService defaultImpl;
            private IBinder remote;

            HttpServerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void setRootDirectory(String rootDirectory) {

            }

            @Override
            public void stop() {

            }

            @Override
            public int getPort() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int res;
                try {
                    data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
                    // A false status means the remote side did not handle the code; with no
                    // default implementation set, the reply is read anyway.
                    boolean status = remote.transact(TRANSACTION_getPort, data, reply, 0);
                    if (!status) {
                        if (getDefaultImpl() != null) {
                            return getDefaultImpl().getPort();
                        }
                    }
                    // Rethrows an exception written by the remote side, so it must come before
                    // reading the int result.
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool on every exit,
                    // including the early return through the default implementation.
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean isRunning() {
                return false;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }

        /**
         * Codes must match on both sides; isRunning uses offset 2 and getPort offset 3, so the
         * order here differs from the declaration order.
         */
        static final int TRANSACTION_setRootDirectory = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPort = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 2;
    }
}
