/*
 * Defines the two-call Binder interface of the FIDO crypto service and both ends of its IPC. A
 * client calls Stub.asInterface on the service's IBinder and gets either the local implementation
 * or a Proxy. The Proxy writes the interface token and arguments into a Parcel, transacts with a
 * numbered code and reads back a string. On the service side, Stub.onTransact reads the arguments
 * in the same order, calls the concrete process or processMatcher, and writes the result. A
 * process-wide default implementation, set once, answers calls the remote side does not handle,
 * and Default is an implementation that returns null.
 */
package com.dorrotro.android.tee.fidocryptoservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The AIDL interface of the FIDO crypto service.
 */
public interface IFidoCryptoService extends IInterface {
    /**
     * Interface token that each Proxy call writes and onTransact checks; both sides must use the
     * same string, or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "com.dorrotro.android.tee.fidocryptoservice.IFidoCryptoService";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IFidoCryptoService {
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.dorrotro.android.tee.fidocryptoservice.IFidoCryptoService interface,
         * generating a proxy if needed.
         */
        public static IFidoCryptoService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the service lives in this process, so its methods are called
            // directly, without parcelling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IFidoCryptoService))) {
                return ((IFidoCryptoService) iin);
            }
            // Otherwise the IBinder belongs to another process, and calls are marshalled through
            // Proxy.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Binder's descriptor query, answered with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_process: {
                    // Checks the token that the Proxy wrote first; the arguments must then be read
                    // in exactly the order the Proxy wrote them.
                    data.enforceInterface(descriptor);
                    String _arg0_input = data.readString();
                    String _result = this.process(_arg0_input);
                    // writeNoException comes before the result because the Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_processMatcher: {
                    data.enforceInterface(descriptor);
                    // The matcher id is read as one byte and the message as a byte array, matching
                    // writeByte and writeByteArray in Proxy.processMatcher.
                    byte _arg0_matcherId = data.readByte();
                    byte[] _arg1_matcherMessage = data.createByteArray();
                    String _result = this.processMatcher(_arg0_matcherId, _arg1_matcherMessage);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling, which returns false; the Proxy
                    // then falls back to the default implementation if one is set.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Returns the default implementation used when a remote transaction is not handled.
         */
        public static IFidoCryptoService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Sets the default implementation of the FidoCryptoService interface.
         *
         * @param impl Implementation to be set as the default
         */
        public static boolean setDefaultImpl(IFidoCryptoService impl) {
            // Only the first non-null impl is accepted: null with no default set returns false,
            // and any call once a default exists throws, even with null.
            if ((Proxy.sDefaultImpl == null)) {
                if (impl == null) {
                    return false;
                }
            } else {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        /**
         * Proxies calls to the remote service.
         */
        private static class Proxy implements IFidoCryptoService {
            /**
             * Proxy remote instance
             */
            private IBinder mRemote;

            /**
             * Proxy instantiation
             *
             * @param remote IBinder
             */
            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Method returns Interface description
             *
             * @return Interface description.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String process(String _arg0_input) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, including when the
                // call is redirected to the default implementation.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(_arg0_input);
                    // transact returns false when the remote side did not recognise the
                    // transaction code.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_process, _data, _reply, 0);
                    if ((!_status && (Stub.getDefaultImpl() != null))) {
                        return Stub.getDefaultImpl().process(_arg0_input);
                    }
                    // Rethrows any exception the service wrote into the reply, before the string
                    // result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String processMatcher(byte _arg0_matcherId, byte[] _arg1_matcherMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(_arg0_matcherId);
                    _data.writeByteArray(_arg1_matcherMessage);
                    // Uses the second transaction code, so TRANSACTION_processMatcher must have
                    // the same value on both sides.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_processMatcher, _data, _reply, 0);
                    if ((!_status && (Stub.getDefaultImpl() != null))) {
                        return Stub.getDefaultImpl().processMatcher(_arg0_matcherId, _arg1_matcherMessage);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Shared by both Proxy methods and read through Stub.getDefaultImpl; in the code
             * shown, only setDefaultImpl assigns it.
             */
            public static IFidoCryptoService sDefaultImpl;
        }

        /**
         * Transaction code of process.
         */
        static final int TRANSACTION_process = (Stub.FIRST_CALL_TRANSACTION + 0);

        /**
         * Transaction code of processMatcher.
         */
        static final int TRANSACTION_processMatcher = (Stub.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * Method process JSON message.
     *
     * @return - response message
     */
    String process(String input) throws RemoteException;

    /**
     * Method process the matcher.
     *
     * @param matcherId - matcher Id.
     * @param matcherMessage - Message passed to the matcher.
     * @return - result of execution.
     */
    String processMatcher(byte matcherId, byte[] matcherMessage) throws RemoteException;


    /**
     * Default implementation for IFidoCryptoService
     */
    class Default implements IFidoCryptoService {
        /**
         * Every method of Default returns null, including asBinder, so it carries no Binder of its
         * own.
         */
        @Override
        public String process(String input) throws RemoteException {
            return null;
        }

        @Override
        public String processMatcher(byte matcherId, byte[] matcherMessage) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
