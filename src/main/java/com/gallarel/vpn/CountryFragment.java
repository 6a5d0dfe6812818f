/*
 * Shows a list of VPN servers parsed from a JSON string handed in through the fragment arguments,
 * and starts a connection when one is tapped. The factory stores the string in the arguments,
 * onCreate parses it into the shared list, and onViewCreated binds that same list to the ListView
 * through the adapter. Because the adapter is backed by that list, a tapped position indexes the
 * same Country in onItemClick. The tap hands that Country to the hosting MainActivity and removes
 * this fragment with a slide animation.
 */
package com.gallarel.vpn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.budiyev.android.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String DATA_ID      = "data_id_extras";

    private ListView listView;

    /**
     * Filled once in onCreate, then read by the adapter and by onItemClick; parsing must finish
     * before the adapter is set, or the list shows empty.
     */
    private List<Country> list = new ArrayList();

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView title;
        ImageView level;
    }

    /**
     * The JSON goes into the arguments Bundle rather than a field, because the framework restores
     * arguments when it recreates the fragment.
     */
    public static CountryFragment getFragment(String data){
        Bundle b = new Bundle();
        b.putString(DATA_ID, data);
        CountryFragment f = new CountryFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Each array element needs id, flag, name, level, host, user, password and ports; an element
     * missing any of them, or with a non-numeric port, throws inside the inner try and is skipped,
     * while the rest still load.
     */
    private void parseData(String s) {
        try {
            JSONArray jArray = new JSONArray(s);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject o = jArray.getJSONObject(i);
                try {
                    List<Integer> ports = makePorts(Arrays.asList(o.getString("ports").split(",")));
                    // The raw name is passed through CountryTranslate with the application
                    // context, which requires the fragment to be attached to an activity here.
                    list.add(new Country(o.getString("id"), o.getString("flag"), CountryTranslate.getCountryName(getActivity().getApplicationContext(),o.getString("name")), o.getString("level"),
                            o.getString("host"), o.getString("user"), o.getString("password"), ports));
                }catch (Exception e) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses each comma-split piece as an int: ["443", "500"] gives [443, 500]. A piece that is
     * not an integer throws NumberFormatException to the caller.
     */
    public List<Integer> makePorts(List<String> ports){
        Log.d("Make Ports", ports.toString());
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < ports.size(); i++)
        {
            numbers.add(Integer.parseInt(ports.get(i)));
        }
        return numbers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments nothing is parsed and the list stays empty.
        if(getArguments() != null) {
            parseData(getArguments().getString(DATA_ID));
        }
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so it is not attached here; the framework adds the returned
        // view.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_country, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = getActivity();
        // Only a MainActivity host receives the chosen server; any other host just has the
        // fragment removed.
        if(activity instanceof MainActivity){
            Country item = list.get(position);
            ((MainActivity)activity).setCountry(item);
            ((MainActivity)activity).connectVpnCountry();
        }

        // Removes this fragment whether or not a server was handed over.
        activity.getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in_left, R.animator.slide_remove_out_right).remove(this).commit();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Context context = getActivity().getApplicationContext();

        listView = v.findViewById(R.id.lv_countries);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new CountryFragment.ListAdapter(context, list));
    }

    public static class ListAdapter extends ArrayAdapter<Country> {

        ListAdapter(Context context, List<Country> mItems) {
            super(context, R.layout.item_country, mItems);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryFragment.ViewHolder viewHolder;
            if (convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_country, null);

                viewHolder = new CountryFragment.ViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.icon);
                viewHolder.title = convertView.findViewById(R.id.title);
                viewHolder.level = convertView.findViewById(R.id.level);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CountryFragment.ViewHolder) convertView.getTag();
            }

            Country item = getItem(position);

            viewHolder.title.setText(item.name);

            // Level "1" to "4" picks the matching signal image; any other value, such as "5" or
            // "", keeps img_signal05.
            int levelInt = R.drawable.img_signal05;
            if(item.level.equals("4"))
                levelInt = R.drawable.img_signal04;
            if(item.level.equals("3"))
                levelInt = R.drawable.img_signal03;
            if(item.level.equals("2"))
                levelInt = R.drawable.img_signal02;
            if(item.level.equals("1"))
                levelInt = R.drawable.img_signal01;

            // The flag is loaded from the string taken from the JSON, and the level image from the
            // drawable chosen above.
            ImageLoader.with(getContext()).from(item.flag).load(viewHolder.icon);
            ImageLoader.with(getContext()).from(levelInt).load(viewHolder.level);
            return convertView;
        }
    }

}
