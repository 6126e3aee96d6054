// Stand-in for the OpenVPN UI's log view (the de.blinkt.openvpn library is not in this repo):
// shows VpnStatus's log lines, one per line, read again on every resume.
package de.blinkt.openvpn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.blinkt.openvpn.core.VpnStatus;

public class LogFragment extends Fragment {
    private TextView mLogView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        mLogView = new TextView(getActivity());
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        mLogView.setPadding(padding, padding, padding, padding);
        mLogView.setTextIsSelectable(true);
        scroll.addView(mLogView);
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        mLogView.setText(TextUtils.join("\n", VpnStatus.getLogLines()));
    }
}
