/*
 * Shows the favourites saved by DeviceHelper in a two-column grid and offers a menu to open the
 * pro screen or pick a device type. onCreateView reads the saved device type, builds the views and
 * does the first load. onResume and setUserVisibleHint clear the shared favourites list and load
 * it again, and every load attaches a fresh FavouriteAdapter. Picking a device in the dialog saves
 * the choice under the "type" preference and restarts the host activity so the choice is read
 * again.
 */
package com.prisanex.propix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prisanex.propix.adapter.FavouriteAdapter;
import com.prisanex.propix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;

public class FavouriteFragment extends Fragment {

    private View rootView;
    DeviceHelper dbHelper;
    List<WallpaperItem> favourites;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    FavouriteAdapter adapter;
    ProgressBar progressBar;
    LinearLayout emptyLayout;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    RadioButton device1Button;
    RadioButton device2Button;
    RadioGroup deviceGroup;
    /**
     * Read once in onCreateView with "oneplus" as the default. The dialog preselects from it, and
     * later choices reach it only after the restart.
     */
    String deviceType;
    AlertDialog dialog;

    public FavouriteFragment() {
        // Required empty public constructor
    }

    private void showDeviceDialog(){

        // The Toast shows the stored type as it was when the view was created.
        Toast.makeText(getActivity(), deviceType, Toast.LENGTH_SHORT).show();
       ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_dialog, viewGroup, false);
        deviceGroup = dialogView.findViewById(R.id.radioGrpDevice);
        device1Button = dialogView.findViewById(R.id.device1);
        device2Button = dialogView.findViewById(R.id.device2);


        // A stored value other than these two leaves both buttons unchecked. The toggle comes
        // before the listener is attached, so preselecting a button does not itself save and
        // restart.
        if (deviceType.equals("oneplus")) {

            device1Button.toggle();
        }else if (deviceType.equals("onepluspro")) {

            device2Button.toggle();
        }
        deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // apply writes the preference in the background, but SharedPreferences serves the
                // new value from memory at once, so the restarted activity already sees it.
                if (checkedId == R.id.device1) {
                    prefsEditor.putString("type", "oneplus");
                    prefsEditor.apply();

                } else if (checkedId == R.id.device2) {

                    prefsEditor.putString("type", "onepluspro");
                    prefsEditor.apply();
                }
                // Closed first, so the finishing activity leaks no dialog window.
                dialog.dismiss();
                // The activity finishes and starts again from its own intent, with zero
                // transitions so the swap is not animated. The new fragment then reads the changed
                // type in onCreateView.
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
                getActivity().startActivity(getActivity().getIntent());
                getActivity().overridePendingTransition(0, 0);

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);


        dialog = builder.create();
        dialog.show();


    }

    @Override
    public void onResume(){
        super.onResume();
        // loadFavourites appends to the list, so the list is cleared first; without this, every
        // resume would show each favourite again.
        favourites.clear();
        loadFavourites();
        adapter.notifyDataSetChanged();


    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!AppFile.isPro){
            inflater.inflate(R.menu.pro_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_favourite, container, false);
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        this.setHasOptionsMenu(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();
        deviceType = prefs.getString("type", "oneplus");
        dbHelper = new DeviceHelper(getActivity());
        emptyLayout = rootView.findViewById(R.id.fav);

        favourites = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);
        recyclerView.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // Change animations are turned off so notifyDataSetChanged does not cross-fade the grid
        // cells.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // The spinner is shown here and hidden again inside loadFavourites, which reads the
        // database on this thread.
        progressBar.setVisibility(View.VISIBLE);

        loadFavourites();


        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.pro_button:
                Intent intent = new Intent(getContext(), Pro_details.class);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;
            case R.id.edit:

                showDeviceDialog();

                return true;

            // Any other item also returns true, so it is reported as handled and not passed on.
            default:
                return true;
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only when becoming visible and once the view is built (the pager may mark it
        // visible before that; onCreateView then loads). The list is cleared first for the same
        // reason as above.
        if (isVisibleToUser && favourites != null) {
            favourites.clear();
            loadFavourites();
            adapter.notifyDataSetChanged();
        }
    }


    public void loadFavourites(){
        progressBar.setVisibility(View.GONE);
        // The read runs on the main thread and returns rows newest first.
        List<WallpaperItem> f = dbHelper.getFavourites();
        if (f.size() > 0){
            emptyLayout.setVisibility(View.GONE);
        }else{
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Each row is copied into a new item whose id holds the stored image id, not the table's
        // row ID.
        for (WallpaperItem j : f) {
            Log.d("ddd", j.getCategory());
            WallpaperItem item = new WallpaperItem();
            item.setImg(j.getImg());
            item.setCategory(j.getCategory());
            item.setDescription(j.getDescription());
            item.setDownloads(j.getDownloads());
            item.setSize(j.getSize());
            item.setId(String.valueOf(j.getImageId()));
            item.setPro(j.getPro());
            item.setRes(j.getRes());
            favourites.add(item);
        }
        if (favourites.size() > 0){
            emptyLayout.setVisibility(View.GONE);
        }else{
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Each load builds a new adapter over the same list object and attaches it, replacing the
        // one made by the previous load.
        adapter = new FavouriteAdapter(favourites, getActivity());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }





}
