/*
 * Lists the customer's routes as checkable rows and keeps the chosen set as a comma-separated
 * string of route ids. That string lives in GlobalVariables.filteredRoutes and in the
 * "filterRoutes" shared preference. An empty string means no filter, so every row starts checked.
 * Each tap rebuilds the string from all checked rows.
 */
package com.welvotro.smarttraxx;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvotro.custom_objects.RouteObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Route_Fragment extends Fragment {

    ListView routeList;
    List<RouteObject> routes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_frag, container, false);
        // Marks the routes screen as current in shared global state.
        GlobalVariables.currentscreen = "ROUTES";

        // Without a customer or route list, the list stays empty.
        if (GlobalVariables.myCustomer != null && GlobalVariables.myCustomer.getRouteList() != null)
            routes = GlobalVariables.myCustomer.getRouteList();

        List<String> names = new ArrayList<>();
        for (RouteObject ro : routes)
            names.add(ro.getRouteName());

        routeList = (ListView) view.findViewById(R.id.routeList);
        routeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        routeList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));

        // E.g. filteredRoutes "4,7" checks the routes whose ids are 4 and 7; row i matches
        // routes.get(i) because the names were added in the same order.
        List<String> filtered = Arrays.asList(GlobalVariables.filteredRoutes.split(","));
        for (int i = 0; i < routes.size(); i++) {
            routeList.setItemChecked(i, GlobalVariables.filteredRoutes.equals("")
                    || filtered.contains(String.valueOf(routes.get(i).getRouteID())));
        }

        routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rebuilds from every row rather than toggling the tapped one, so ids are stored
                // in list order; e.g. checking id 7 and then id 4 stores "4,7" if route 4 is
                // listed first.
                List<String> checked = new ArrayList<>();
                for (int i = 0; i < routes.size(); i++) {
                    if (routeList.isItemChecked(i))
                        checked.add(String.valueOf(routes.get(i).getRouteID()));
                }
                GlobalVariables.filteredRoutes = TextUtils.join(",", checked);
                // apply writes to disk asynchronously, while the global above is already updated.
                getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit()
                        .putString("filterRoutes", GlobalVariables.filteredRoutes).apply();
            }
        });

        return view;
    }
}
