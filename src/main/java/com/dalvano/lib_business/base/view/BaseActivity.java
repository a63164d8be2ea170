package com.dalvano.lib_business.base.view;

import android.os.Bundle;
import android.os.Process;
import android.view.View;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity whose layout is getLayoutId(), bound to VB. When the system restores it in a new process
 * (the app was killed in the background), it calls restartApp() and closes instead.
 */
public abstract class BaseActivity<VB> extends AppCompatActivity {
    private static final String KEY_PID = "base_activity_pid";

    protected VB binding;

    public VB getBinding() {
        return binding;
    }

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        boolean restoredInNewProcess = savedInstanceState != null
                && savedInstanceState.getInt(KEY_PID, Process.myPid()) != Process.myPid();
        super.onCreate(restoredInNewProcess ? null : savedInstanceState);
        if (restoredInNewProcess) {
            restartApp();
            finish();
            return;
        }
        View root = getLayoutInflater().inflate(getLayoutId(), null);
        binding = ViewBindings.bind(this, root);
        setContentView(root);
        initImmersionBar();
        initView();
        initData();
        initListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PID, Process.myPid());
    }

    protected void initImmersionBar() {
    }

    protected void initView() {
    }

    protected void initData() {
    }

    protected void initListeners() {
    }

    /** Starts the app anew; an activity that can't stand alone after a process restart overrides it. */
    protected void restartApp() {
    }
}
