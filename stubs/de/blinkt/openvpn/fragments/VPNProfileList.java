// Stand-in for the OpenVPN UI's profile list (the de.blinkt.openvpn library is not in this repo):
// lists the profiles by name; a tap connects through LaunchVPN.
package de.blinkt.openvpn.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Lists the profiles by name, refreshed on each resume, and a tap starts LaunchVPN for that
 * profile; this stub has none of the real list's adding, editing or removing of profiles.
 */
public class VPNProfileList extends Fragment {
    private ArrayAdapter<VpnProfile> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startVPN(mAdapter.getItem(position));
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.clear();
        mAdapter.addAll(ProfileManager.getInstance(getActivity()).getProfiles());
    }

    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(getActivity(), LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }
}
