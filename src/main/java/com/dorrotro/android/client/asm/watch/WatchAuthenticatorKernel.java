package com.dorrotro.android.client.asm.watch;

import android.content.Context;

import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.watch.communication.WatchConnect;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;

import java.util.Map;

/**
 * {@link IAuthenticatorKernel} implementation for KS Watch authenticator.
 * This kernel mimics the KS authenticator in that it builds upon {@link KsUafAuthenticatorKernel}.
 * The difference is that the processed UAF requests are sent to the WATCH device through Google Play Services.
 * The response from the WATCH device is then returned in {@link WatchAuthenticatorKernel#processRequest(byte[], Map)}.
 */
public class WatchAuthenticatorKernel extends KsUafAuthenticatorKernel {

    /**
     * Kept so the WatchConnect singleton can be looked up for each forwarded request.
     */
    private final Context context;

    /**
     * Constructor
     * @param appContext The application context
     * @param cryptoLayer ICryptoLayer implementation
     * @param ad The descriptor for this implementation
     */
    public WatchAuthenticatorKernel(Context appContext, ICryptoLayer cryptoLayer, IAuthenticatorDescriptor ad) {
        super(cryptoLayer, ad);
        context = appContext;
    }

    /**
     * The watch keeps the kernel's state and keys; the phone holds no AK config to check.
     */
    @Override
    public boolean checkDatabase(AuthenticatorDatabase db) {
        return true;
    }

    @Override
    public byte[] processRequest(byte[] request, Map<AKDataKeys, Object> data) throws AuthenticatorException {
        // GetInfo is answered locally from mAkUafInfo. It needs no round trip to the watch and
        // works even if the watch has since gone out of range.
        if (TLVCommandEncoder.isGetInfo(request))
            return TLVCommandEncoder.prepareGetInfoResponse(mAkUafInfo);
        else {
            // Every other command is forwarded unchanged and the data map is not used. The call
            // blocks until the watch replies or the timeout passes, and throws
            // AUTHENTICATOR_DISCONNECTED on failure.
            return WatchConnect.getInstance(context).sendRequest(request);
        }
    }

}
