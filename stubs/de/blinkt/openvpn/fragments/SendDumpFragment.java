// Stand-in for the OpenVPN UI's crash-dump page (the de.blinkt.openvpn library is not in this
// repo): finds the newest *.dmp file in the cache dir and shows its name, size and date.
package de.blinkt.openvpn.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class SendDumpFragment extends Fragment {

    /** The newest crash dump (*.dmp in the cache dir), or null if there is none. */
    public static File getLastestDump(Context context) {
        File[] files = context.getCacheDir().listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".dmp")
                        && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView info = new TextView(getActivity());
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        info.setPadding(padding, padding, padding, padding);
        File dump = getLastestDump(getActivity());
        if (dump == null) {
            info.setText("No crash dump found");
        } else {
            info.setText("Crash dump: " + dump.getName() + "\n" + dump.length() + " bytes, "
                    + DateFormat.getDateTimeInstance().format(new Date(dump.lastModified())));
        }
        return info;
    }
}
