/*
 * Inflates each generated view binding through its static inflate method, and checks that every
 * ResultType has a message, inside a real FragmentActivity under Robolectric. activity() builds
 * that activity with an AppCompat theme. The first test uses its LayoutInflater and the second
 * uses it to resolve message strings.
 */
package com.dorrotro.android.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.databinding.FidoModalityItemBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.FragmentFidoRegisterBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlAppsdkListFragmentBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlAppsdkListHeaderRowBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlAppsdkListItemRowBinding;
import com.dorrotro.android.client.asm.authui.fps.databinding.NnlAsmNativeFpsDialogContainerBinding;
import com.dorrotro.android.client.asm.authui.fps.databinding.NnlAsmNativeFpsDialogContentBinding;
import com.dorrotro.android.client.oobsdk.vision.databinding.QrCaptureBinding;
import com.dorrotro.android.common.databinding.NnlAsmsdkCorConfConfirmationLayoutBinding;
import com.dorrotro.android.common.databinding.NnlDialogProgressBinding;
import com.dorrotro.android.common.databinding.NnlSelectFromDialogLayoutBinding;
import com.dorrotro.android.mfac.uaf.databinding.NnlMfacUafAuthenticatorRowBinding;
import com.dorrotro.android.mfac.uaf.databinding.NnlMfacUafMessageDialogBinding;
import com.dorrotro.android.mfac.uaf.databinding.NnlMfacUafSelectAuthenticatorBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Every binding finds its views in its layout, and every result type has a message. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Bindings from several modules; adding a binding class here is enough to have its layout
     * inflated by the test below.
     */
    private static final Class<?>[] BINDINGS = {
            FidoModalityItemBinding.class, FragmentFidoRegisterBinding.class,
            NnlAppsdkListFragmentBinding.class, NnlAppsdkListHeaderRowBinding.class,
            NnlAppsdkListItemRowBinding.class, NnlAsmNativeFpsDialogContainerBinding.class,
            NnlAsmNativeFpsDialogContentBinding.class,
            NnlAsmsdkCorConfConfirmationLayoutBinding.class, NnlDialogProgressBinding.class,
            NnlSelectFromDialogLayoutBinding.class, NnlMfacUafAuthenticatorRowBinding.class,
            NnlMfacUafMessageDialogBinding.class, NnlMfacUafSelectAuthenticatorBinding.class, QrCaptureBinding.class};

    private static FragmentActivity activity() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme must be set before setup creates the activity, since layouts that use
        // AppCompat widgets need an AppCompat theme when inflated.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // setup takes the activity through create, start and resume, giving a ready context.
        return controller.setup().get();
    }

    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        FragmentActivity activity = activity();
        // One parent serves every layout: with attachToParent false it only supplies layout
        // params, and no view is ever added to it.
        ViewGroup parent = new FrameLayout(activity);
        for (Class<?> binding : BINDINGS) {
            // Reflection calls the static inflate(LayoutInflater, ViewGroup, boolean) that view
            // binding generates. If a required view is missing from the layout, inflate throws,
            // and the resulting InvocationTargetException fails the test.
            ViewBinding inflated = (ViewBinding) binding
                    .getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class)
                    .invoke(null, activity.getLayoutInflater(), parent, false);
            // The simple name in the message tells which binding failed.
            assertNotNull(binding.getSimpleName(), inflated.getRoot());
        }
    }

    @Test
    public void everyResultTypeHasAMessage() {
        FragmentActivity activity = activity();
        for (ResultType type : ResultType.values()) {
            // A null message would also fail the test, through the exception from isEmpty.
            assertFalse(type.name(), type.getMessage(activity).isEmpty());
        }
    }
}
