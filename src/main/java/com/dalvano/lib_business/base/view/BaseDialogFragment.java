/*
 * Base for dialogs: chained setters record cancel, dim, width and margin options; onCreateDialog
 * and onStart apply them to the dialog and its window; onCreateView binds the layout through
 * ViewBindings, and onViewCreated then runs the init hooks. The options are plain fields, not
 * saved in arguments, so a dialog the system recreates comes back with the defaults and no
 * listener. The OnDialogListener is only stored here and handed out through getListener;
 * subclasses decide when to call it.
 */
package com.dalvano.lib_business.base.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/** A dialog whose layout is getLayoutId(), bound to VB, with the options and listener its dialogs share. */
public abstract class BaseDialogFragment<VB> extends DialogFragment {
    /**
     * Subclasses fetch this through getListener and choose when to fire each method; onConfirm's
     * data may be null.
     */
    public interface OnDialogListener {
        void onConfirm(@Nullable Object data);

        void onDismiss();
    }

    protected VB binding;
    private boolean outCancel = true;
    private boolean backCancel = true;
    private boolean dimBackground = true;
    private boolean fullWidth = false;
    private int margin = 0;
    private OnDialogListener listener;

    public VB getBinding() {
        return binding;
    }

    protected abstract int getLayoutId();

    /**
     * Each setter returns this for chaining, e.g. setOutCancel(false).setMargin(24).show(fm, tag);
     * set them before show, because onCreateDialog and onStart are where they are read.
     */
    public BaseDialogFragment<VB> setOutCancel(boolean outCancel) {
        this.outCancel = outCancel;
        return this;
    }

    public BaseDialogFragment<VB> setBackCancel(boolean backCancel) {
        this.backCancel = backCancel;
        return this;
    }

    public BaseDialogFragment<VB> setDimBackground(boolean dimBackground) {
        this.dimBackground = dimBackground;
        return this;
    }

    public BaseDialogFragment<VB> setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
        return this;
    }

    /** The gap, in dp, between each side of the dialog and the screen. */
    public BaseDialogFragment<VB> setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public BaseDialogFragment<VB> setOnDialogListener(@Nullable OnDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Nullable
    public OnDialogListener getListener() {
        return listener;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // one dialog instance is shown again and again: a second show while it is up changes nothing
        if (isAdded()) {
            return;
        }
        super.show(manager, tag);
    }

    /** Dismisses without failing when the state is already saved or the dialog is not shown. */
    public void safeDismiss() {
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // No title bar, so the layout fills the dialog; this has to happen before content is set,
        // which DialogFragment does after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Read only when the dialog is built, so a later setOutCancel does not reach an existing
        // dialog.
        dialog.setCanceledOnTouchOutside(outCancel);
        // Set on the fragment rather than on the dialog, because DialogFragment pushes its own
        // cancelable flag onto the dialog.
        setCancelable(backCancel);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated against the container without attaching it; binding is ready before
        // onViewCreated runs the hooks.
        View root = inflater.inflate(getLayoutId(), container, false);
        binding = ViewBindings.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initData();
        initListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        // There is no dialog when showsDialog is off, and a dialog may lack a window; either way
        // no styling is applied.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // 0.5 dims whatever lies behind the dialog by half; 0 leaves it undimmed.
        params.dimAmount = dimBackground ? 0.5f : 0f;
        // Converts the dp margin to px per side: a margin of 16 at density 2.75 gives 44 px, so a
        // 1080 px wide screen yields 1080 - 88 = 992 px.
        int side = (int) (margin * getResources().getDisplayMetrics().density);
        // A positive margin forces an explicit width even without fullWidth; fullWidth with margin
        // 0 takes the full screen width; neither gives WRAP_CONTENT.
        params.width = fullWidth || margin > 0
                ? getResources().getDisplayMetrics().widthPixels - 2 * side
                : WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    protected void initView() {
    }

    protected void initData() {
    }

    protected void initListener() {
    }
}
