/*
 * Fragment showing the home list layout and reacting to application UI events. In onCreate it
 * registers for four event types on the app's event controller, and onDestroy removes the same
 * four. System and network errors stop any running pull-to-refresh, and a network error also shows
 * a toast. Pausing stops refreshing as well.
 */
package com.evteza.gp.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evteza.gp.R;
import com.evteza.gp.XApp;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;
import com.evteza.gp.utils.ToastUtil;

public class MainFragment extends BaseFragment implements UIEventListener {

    public static MainFragment newInstance(){
        MainFragment fragment = new MainFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;

    }
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners are tied to the fragment's lifetime, not its view's, so events can arrive
        // while no view exists. stopRefreshing's null check covers that case.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_SYSTEM_ERROR, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_NETWORK_ERROR, this);

        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_DISCOVERY_GET_SUCCEED, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_ACTIVITIES_GET_FAILED, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ListView mLvHome = (ListView) view.findViewById(R.id.lv_home);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh spinner so it is not still running when the fragment returns.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_SYSTEM_ERROR, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_NETWORK_ERROR, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_DISCOVERY_GET_SUCCEED, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_ACTIVITIES_GET_FAILED, this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void handleUIEvent(Message msg) {
        // Only the two error events are handled; the other registered events match no case and are
        // ignored.
        switch (msg.what) {
            case EventDispatcherEnum.UI_EVENT_SYSTEM_ERROR:
                stopRefreshing();
                break;
            case EventDispatcherEnum.UI_EVENT_NETWORK_ERROR:
                stopRefreshing();
                ToastUtil.toastMsg(R.string.get_content_fail_tips);
                break;
        }
    }

    /**
     * Does nothing when the layout is null or is not refreshing.
     */
    private void stopRefreshing() {
        if (mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }

    }
}
