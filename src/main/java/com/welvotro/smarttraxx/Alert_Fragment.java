/*
 * Fetches announcements from the web service each time the view is built and lists their subjects.
 * Tapping a row records that announcement as read in shared preferences and shows its body in a
 * dialog. Three parallel lists hold the id, subject and body, so list position i indexes all
 * three.
 */
package com.welvotro.smarttraxx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.welvotro.webservice.WebService;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Alert_Fragment extends Fragment {

    List<Integer> indexes = new ArrayList<>();
    List<String> subjects = new ArrayList<>();
    List<String> bodies = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert_frag, container, false);
        // Cleared first because the fields outlive the view, so a second onCreateView would
        // otherwise append duplicates.
        indexes.clear();
        subjects.clear();
        bodies.clear();

        try {
            SoapObject news = WebService.InvokeMethod("getAnnouncements");
            // A result printed as "anyType{}" is treated as having no announcements; each child is
            // read as id, subject and body at properties 0, 1 and 2.
            if (news != null && !news.toString().equals("anyType{}")) {
                for (int i = 0; i < news.getPropertyCount(); i++) {
                    SoapObject x = (SoapObject) news.getProperty(i);
                    indexes.add(Integer.parseInt(x.getProperty(0).toString()));
                    subjects.add(x.getProperty(1).toString());
                    bodies.add(x.getProperty(2).toString());
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and rows added before it stay listed.
            Crashlytics.logException(e);
        }

        List<String> items = new ArrayList<>(subjects);
        // Placeholder row so the list is never blank.
        if (items.isEmpty())
            items.add("No announcements available");

        ListView alertList = (ListView) view.findViewById(R.id.alertList);
        alertList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items));
        alertList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The placeholder sits at position 0 while indexes is empty, so tapping it does
                // nothing.
                if (position >= indexes.size())
                    return;
                markRead(indexes.get(position));
                new AlertDialog.Builder(getActivity())
                        .setTitle(subjects.get(position))
                        .setMessage(bodies.get(position))
                        .setPositiveButton("OK", null)
                        .show();
            }
        });

        return view;
    }

    /**
     * Read ids are stored as one string of "busSystem|id" entries joined by "±", e.g. "3|12±3|15",
     * so ids from different bus systems stay apart; an entry already present is not written again,
     * and the first entry is stored without a separator.
     */
    private void markRead(int indx) {
        SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        String readNews = prefs.getString("readNews", "");
        String entry = GlobalVariables.busSystem + "|" + indx;
        if (!Arrays.asList(readNews.split("±")).contains(entry))
            prefs.edit().putString("readNews", readNews.equals("") ? entry : readNews + "±" + entry).apply();
    }
}
