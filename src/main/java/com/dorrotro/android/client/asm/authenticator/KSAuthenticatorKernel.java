/*
 * Base authenticator kernel that loads a native library and hands each request, together with its
 * crypto layer, to native code. The constructor loads the library, stores the crypto layer and
 * then calls initJni. processRequest forwards to processJni, and subclasses supply the rest of
 * IAuthenticatorKernel.
 */
package com.dorrotro.android.client.asm.authenticator;

import com.dorrotro.android.client.asm.core.AKDigestMethod;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAKDigestMethod;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.utils.Logger;

import java.util.Map;

public abstract class KSAuthenticatorKernel implements IAuthenticatorKernel {
    private static final String TAG = "KSAuthenticatorKernel";

    /**
     * Shared by every subclass in the process and set only after a successful load, so a failed
     * load is tried again on the next construction.
     */
    private static boolean libraryLoaded = false;

    protected final ICryptoLayer mCryptoLayer;

    protected KSAuthenticatorKernel(ICryptoLayer cryptoLayer, String libName) {
        if(!libraryLoaded) {
            try {
                System.loadLibrary(libName);
                libraryLoaded = true;
                Logger.i(TAG, "Library Loaded : "+libName);
            } catch (UnsatisfiedLinkError e) {
                Logger.w(TAG, "Unable to load " + libName, e);
            }
        }
        mCryptoLayer = cryptoLayer;
        // Called last, after mCryptoLayer has been assigned.
        initJni();
    }

    @Override
    public IAKDigestMethod getDigestMethod() {
        return new AKDigestMethod();
    }

    @Override
    public byte[] processRequest(byte[] inputData, Map<AKDataKeys, Object> misc) throws AuthenticatorException {
        return processJni(mCryptoLayer, inputData, misc);
    }

    public native byte[] processJni(ICryptoLayer cryptoLayer, byte[] inputData,
                                    Map<AKDataKeys, Object> misc);

    protected native String initJni();

    @Override
    public boolean requiresKeyHandleForDereg() {
        return true;
    }

    @Override
    public boolean postProcess() {
        return true;
    }
}
