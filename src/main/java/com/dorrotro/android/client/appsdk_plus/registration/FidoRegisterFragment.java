/*
 * Shows the FIDO methods a user can register or deregister, and forwards each tap to a controller.
 * The host sets the controller and listener before the view exists, or the controller is restored
 * from saved state. onViewCreated then asks the controller to refresh, which fills the view
 * model's method list, and the observer draws that list. Register and deregister calls report back
 * through the view model's result pair. The fragment then rebuilds the list from the last methods
 * it received and toasts any message.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.databinding.FidoModalityItemBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.FragmentFidoRegisterBinding;

import java.util.List;

public class FidoRegisterFragment extends Fragment {

    FragmentFidoRegisterBinding binding;
    private FidoRegistrationController controller;
    private FidoRegistrationViewModel viewModel;
    /**
     * Last list delivered by the view model. onOperationResult redraws from it, so any switch the
     * user flipped returns to the state in that list.
     */
    private List<FidoMethod> methods;

    /**
     * Kept by this fragment so that onViewCreated can hand it to a controller rebuilt from saved
     * state, because the controller does not parcel its listener; a host that is recreated sets
     * itself again on the restored fragment.
     */
    private IFidoRegistrationListener listener;

    private void updateMethods(List<FidoMethod> methods) {
        this.methods = methods;
        renderMethods(methods);
    }

    private void renderMethods(List<FidoMethod> methods) {

        // Clears the previous rows first, because each call rebuilds the whole list; without this,
        // every refresh or result would append duplicate rows.
        binding.llList.removeAllViews();

        // Three cases: null shows a padded "no methods" text, an empty list shows one generic
        // register button, and any other list gets one row per method.
        if (methods == null) {
            String txt = getString(R.string.nnl_appsdk_plus_no_fido_methods);
            TextView textView = new TextView(getActivity());
            textView.setTextColor(Color.BLACK);
            textView.setText(txt);
            textView.setPadding(0, 60, 0, 0);
            binding.llList.addView(textView);
        } else if (methods.isEmpty()) {
            addGenericRegisterView();
        } else {
            for (final FidoMethod method : methods) {
                addMethodView(method);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = FragmentFidoRegisterBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the parcelable controller under the key that onViewCreated reads back. Its
        // listener and SDK instance are not part of the parcel.
        outState.putParcelable("Controller", controller);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A restored controller has no SDK instance and no listener, so both are set again before
        // onRefresh uses it. The listener is whichever one this fragment currently holds.
        if (savedInstanceState != null && savedInstanceState.containsKey("Controller")) {
            // in case the fragment was recreated, the controller is restored from the saved state
            controller = savedInstanceState.getParcelable("Controller");
            controller.setApplicationContext(requireActivity().getApplicationContext());
            controller.setListener(listener);
        }
        // Scoped to this fragment, so the same view model and its last posted values survive a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(FidoRegistrationViewModel.class);

        // The refresh starts before the observers are attached. LiveData keeps its latest value
        // and hands it to an observer once it starts, so the posted list still reaches
        // updateMethods.
        controller.onRefresh(requireActivity(), viewModel);

        // The observers are tied to the view lifecycle, so they are dropped when the view is
        // destroyed and added again by the next onViewCreated.
        viewModel.getFidoMethodsLiveData().observe(getViewLifecycleOwner(), methods -> updateMethods(methods));
        viewModel.getOperationResult().observe(getViewLifecycleOwner(), resultPair -> onOperationResult(resultPair));
    }

    /**
     * setController and setListener may be called in either order; whichever comes second links
     * the listener to the controller. Both return this for chaining.
     */
    public FidoRegisterFragment setController(FidoRegistrationController controller) {
        this.controller = controller;

        if (listener != null) {
            // forward a listener that was set before the controller
            controller.setListener(listener);
        }

        return this;
    }

    public FidoRegisterFragment setListener(IFidoRegistrationListener listener) {
        this.listener = listener;

        if (controller != null) {
            // forward the listener to an already set controller
            controller.setListener(listener);
        }

        return this;
    }

    private void onOperationResult(Pair<ResultType, String> resultPair) {

        // Redraws from the cached list to undo any switch the user flipped, since the rows are
        // rebuilt from data rather than from the switch state.
        renderMethods(methods);

        // A null message, which the success path posts, shows no toast.
        if (resultPair.second != null) {
            Toast.makeText(getContext(), resultPair.second, Toast.LENGTH_SHORT).show();
        }
    }

    private void addMethodView(final FidoMethod method) {
        FidoModalityItemBinding itemBinding = FidoModalityItemBinding.inflate(getLayoutInflater());

        // FIDO2 methods whose attachment is not "platform" get only an add button, so they can be
        // registered but not toggled off here. Every other method gets a switch.
        if (method.isFido2() && !method.mAuthenticatorAttachment.equals("platform")) {
            itemBinding.switchBtnRegDereg.setVisibility(View.GONE);
            itemBinding.ivAddMethod.setVisibility(View.VISIBLE);
            itemBinding.ivAddMethod.setOnClickListener(view -> onAddMethodClicked(method, view));

        } else {
            // The switch is on when registration is not possible, meaning the method is already
            // registered. The state is set before the listener is attached, so drawing a row never
            // starts a register or deregister call.
            itemBinding.switchBtnRegDereg.setChecked(!method.mIsRegPossible);
            itemBinding.switchBtnRegDereg.setOnCheckedChangeListener((buttonView, isChecked) -> onRegistrationToggled(method, buttonView, isChecked));

            // Update the modality icon
            if (method.mIcon != null && !method.mIcon.isEmpty()) {
                // The first 22 characters of the icon string are skipped before the rest is
                // Base64-decoded into a bitmap.
                byte[] decodedIcon = Base64.decode(method.mIcon.substring(22), Base64.DEFAULT);
                itemBinding.ivModalityIcon.setImageBitmap(BitmapFactory.decodeByteArray(decodedIcon, 0, decodedIcon.length));
            }
        }

        itemBinding.tvModalityTitle.setText(method.mTitle);
        binding.llList.addView(itemBinding.getRoot());
    }

    private void onAddMethodClicked(FidoMethod method, View view) {
        controller.onRegister(requireActivity(), viewModel, method);
    }

    private void onRegistrationToggled(FidoMethod method, CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on registers the method; turning it off deregisters it.
        if (isChecked) {
            controller.onRegister(requireActivity(), viewModel, method);
        } else {
            controller.onDeregister(requireActivity(), viewModel, method);
        }
    }

    private void addGenericRegisterView() {
        FidoModalityItemBinding itemBinding = FidoModalityItemBinding.inflate(getLayoutInflater());

        itemBinding.btnGenericRegister.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike GONE, hides the method row but keeps its space in the layout.
        itemBinding.itemContainer.setVisibility(View.INVISIBLE);
        itemBinding.btnGenericRegister.setOnClickListener(view -> onGenericRegisterClicked(view));
        binding.llList.addView(itemBinding.getRoot());
    }

    private void onGenericRegisterClicked(View view) {
        // A null method asks the controller to register without choosing a specific method.
        controller.onRegister(requireActivity(), viewModel, null);
    }
}
