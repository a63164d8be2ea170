/*
 * Base for fragments: it registers with the default EventBus in onCreate and unregisters in
 * onDestroy, binds the inflated layout through ViewBindings in onCreateView, then runs the init
 * hooks in a fixed order once the view exists. Subclasses supply getLayoutId and override the
 * hooks, plus onEvent to handle posted EventInfo on the main thread.
 */
package com.dalvano.lib_business.base.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.android.lib_base.event.EventInfo;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** A fragment whose layout is getLayoutId(), bound to VB, that hears every EventInfo posted on EventBus. */
public abstract class BaseFragment<VB> extends Fragment {
    protected VB binding;

    public VB getBinding() {
        return binding;
    }

    protected abstract int getLayoutId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check keeps a second onCreate on the same instance from registering twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        binding = ViewBindings.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Immersion bar, views, data, listeners; binding is already set, so every hook can use it.
        initImmersionBar();
        initView();
        initData();
        initListeners();
    }

    @Override
    public void onDestroy() {
        // Registration outlives the view, so onEvent can still run between onDestroyView and here
        // while binding holds the old views.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@Nullable EventInfo<?> info) {
    }

    protected void initImmersionBar() {
    }

    protected void initView() {
    }

    protected void initData() {
    }

    protected void initListeners() {
    }
}
