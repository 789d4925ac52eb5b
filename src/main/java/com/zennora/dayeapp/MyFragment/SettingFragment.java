/*
 * Shows the settings menu and opens SettingDetailActivity on the page that matches the tapped
 * button. The fragment is subscribed to EventBus from onCreate to onDestroy, and an
 * UpdateCompleteEvent with its flag set hides the update button. The update button is also hidden
 * when the view is built. The sub-area button is made visible only for mower types whose isFen
 * returns true.
 */
package com.zennora.dayeapp.MyFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zennora.dayeapp.EventBus.EventBusUtils;
import com.zennora.dayeapp.EventBus.UpdateCompleteEvent;
import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.MyLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置界面
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "testEvent";
    private Button bt_language;
    private Button bt_work_time;
    private Button bt_secondary_area;
    private Button bt_mower_cut;
    private Button bt_pin_set;
    /**
     * Unlike the other buttons this field is public, and it stays null until onCreateView runs.
     */
    public Button bt_update;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "onCreate");
        // Registered here and unregistered in onDestroy, so the subscription spans the fragment's
        // whole life and events can arrive while no view exists.
        EventBusUtils.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_layout, container, false);
        bt_language = view.findViewById(R.id.bt_language);
        bt_language.setOnClickListener(this);
        bt_work_time = view.findViewById(R.id.bt_work_time);
        bt_work_time.setOnClickListener(this);
        bt_secondary_area = view.findViewById(R.id.bt_secondary_area);
        //针对型号显示子区域设置
        if (FragCollectionActivity.mowerType.isFen()) {
            bt_secondary_area.setVisibility(View.VISIBLE);
        }
        bt_secondary_area.setOnClickListener(this);
        bt_mower_cut = view.findViewById(R.id.bt_mower_cut);
        bt_mower_cut.setOnClickListener(this);
        bt_pin_set = view.findViewById(R.id.bt_pin);
        bt_pin_set.setOnClickListener(this);
        bt_update = view.findViewById(R.id.bt_update);
        bt_update.setOnClickListener(this);
        //隐藏update
        bt_update.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each button opens SettingDetailActivity on the page that its constant names.
            case R.id.bt_language:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_LANGUAGE_EXTRA);
                break;
            case R.id.bt_work_time:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_WORKTIME_EXTRA);
                break;
            case R.id.bt_secondary_area:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_SECONDARY_EXTRA);
                break;
            case R.id.bt_mower_cut:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_MOWER_CUT);
                break;
            case R.id.bt_pin:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_PIN);
                break;
            case R.id.bt_update:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_UPDATE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(TAG, "destroy");
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void cnacleComplate(UpdateCompleteEvent event) {
        MyLog.i(TAG, "onEvent");
        if (event.complate) {
            if (bt_update != null)
                bt_update.setVisibility(View.GONE);
        }
    }
}
