/*
 * Single-choice dialog for one setting, listing the items of a string array resource and storing
 * the pick in "UserPreferences" under the key named by a string resource. Two keys are handled:
 * the map type, a boolean where the first item means true, and the refresh rate, a float parsed
 * from the chosen item's text. newInstance puts the ids in the arguments so they survive
 * re-creation, and a listener set through setOnSettingsSelectedListener hears each pick.
 */
package com.welvotro.smarttraxx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class SettingsChooserDialogFragment extends DialogFragment {

    public static final String TAG = "SettingsChooserDialogFragment";
    private OnSettingSelectedListener listener;

    public interface OnSettingSelectedListener {
        void onSettingSelected(int id, int position);
    }

    /**
     * id is passed back to the listener unchanged so that one listener can tell dialogs apart;
     * prefId both names the key and chooses how the value is stored.
     */
    public static SettingsChooserDialogFragment newInstance(int id, int prefId, int arrayId) {
        SettingsChooserDialogFragment fragment = new SettingsChooserDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("prefId", prefId);
        args.putInt("arrayId", arrayId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnSettingsSelectedListener(OnSettingSelectedListener l) {
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int id = getArguments().getInt("id");
        final int prefId = getArguments().getInt("prefId");
        final String key = getString(prefId);
        final String[] items = getResources().getStringArray(getArguments().getInt("arrayId"));
        final SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

        // -1 leaves no item checked, as for a key other than the two handled ones.
        int checked = -1;
        if (prefId == R.string.pref_map_type) {
            // Item 0 stands for true and item 1 for false; an unset key reads false and checks
            // item 1.
            checked = prefs.getBoolean(key, false) ? 0 : 1;
        } else if (prefId == R.string.pref_refresh_rate) {
            // With items such as "15", "30", "60", nothing stored checks "30"; a stored rate that
            // equals no item exactly leaves nothing checked, and every item must parse as a float.
            float rate = prefs.getFloat(key, 30);
            for (int i = 0; i < items.length; i++) {
                if (Float.parseFloat(items[i]) == rate)
                    checked = i;
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (prefId == R.string.pref_map_type)
                            prefs.edit().putBoolean(key, which == 0).apply();
                        else if (prefId == R.string.pref_refresh_rate)
                            prefs.edit().putFloat(key, Float.parseFloat(items[which])).apply();

                        if (listener != null)
                            listener.onSettingSelected(id, which);
                        // The pick is saved and reported before the dialog closes, so no confirm
                        // button is needed.
                        dismiss();
                    }
                })
                .create();
    }
}
