/*
 * Shows the same paged explore feed in a two-column grid, and lets the user switch between two
 * device types, each with its own server base address. onCreateView reads the login status and
 * saved device type, builds the grid and adapter and starts the first fetch. fetchExplore,
 * parseItems and the scroll listener share currentPage, totalPages, canLoadMore and pageLoading to
 * load one page at a time as the end is reached. Picking a device in the dialog saves it, sets
 * AppFile.baseUrl and restarts the activity. When the fragment becomes visible with
 * MainActivity.sAppReady set, the grid is redrawn once.
 */
package com.prisanex.propix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import com.prisanex.propix.adapter.TrendingAdapter;
import com.prisanex.propix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreGridFragment extends Fragment {

    Boolean isLoggedIn = false;
    SharedPreferences prefs;
    MenuItem proMenuItem;
    TrendingAdapter adapter;
    List<WallpaperItem> wallpapers;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    RequestQueue requestQueue;
    private View rootView;
    GridLayoutManager gridLayoutManager;
    /**
     * Built from AppFile.baseUrl when the fragment is constructed. A later change to the base
     * reaches requests only through a new fragment or the page urls the scroll listener builds.
     */
    String url = AppFile.baseUrl + "explore.php";
    /**
     * Zero until a reply's "pages" header is parsed, which keeps the scroll listener from asking
     * for more pages before then.
     */
    int totalPages = 0;
    /**
     * One-based number of the last page asked for. An unusable reply steps it back by one.
     */
    int currentPage = 1;
    private RelativeLayout loadLayout;
    int totalItemCount;
    int firstVisiblePosition;
    int visibleItemCount;
    /**
     * Cleared when the last cell is reached and reset only by the next drag, so each drag asks for
     * at most one page.
     */
    private boolean canLoadMore = true;
    /**
     * Set while a page asked for by scrolling is on its way, so a new drag can't ask for the page
     * after it before it has arrived.
     */
    private boolean pageLoading;
    /**
     * Same default preferences as prefs. The editor writes the chosen device type under "type".
     */
    SharedPreferences settings;
    SharedPreferences.Editor settingsEditor;
    RadioGroup deviceGroup;
    RadioButton device1Button, device2Button;
    /**
     * Read once in onCreateView. showDeviceDialog uses it to pre-check one of its buttons.
     */
    String deviceType;
    AlertDialog dialog;

    public ExploreGridFragment() {
        // Required empty public constructor
    }

    /**
     * Registered from parseItems, so paging starts only once a reply has set totalPages.
     */
    private void setupScrollListener() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    canLoadMore = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                    // In two columns, 8 visible cells starting at position 12 in a list of 20
                    // means the last cell is showing, since 8 + 12 = 20.
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();

                if (canLoadMore) {
                        // load once only when user reach last item in list
                        if (visibleItemCount + firstVisiblePosition == totalItemCount) {

                            canLoadMore = false;

                            // With totalPages 3 and currentPage 1, successive drags to the end ask
                            // for pages 2 and 3. After that, reaching the end does nothing.
                            if (totalPages > currentPage && !pageLoading) {

                                pageLoading = true;
                                currentPage++;
                                url = AppFile.baseUrl + "explore.php?currentpage=" + currentPage;
                                fetchExplore();

                                // Shown until the reply or error listener hides it.
                                loadLayout.setVisibility(View.VISIBLE);

                            }
                        }
                }

            }
        });
    }

    /**
     * Builds and shows a dialog with one radio button per device type. The saved type pre-checks
     * its button and sets AppFile.baseUrl to that type's address. If the saved value matches
     * neither type, no button is checked and the base is left unchanged. Picking a button saves
     * the new type and restarts the activity.
     */
    private void showDeviceDialog(){

        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_dialog, viewGroup, false);

        deviceGroup = dialogView.findViewById(R.id.radioGrpDevice);
        device1Button = dialogView.findViewById(R.id.device1);
        device2Button = dialogView.findViewById(R.id.device2);


        // The button is checked before the listener is attached below, so the pre-check doesn't
        // trigger a save and restart.
        if(deviceType.equals("oneplus")) {
            device1Button.toggle();
            AppFile.baseUrl = "https://wallpapers.example/app/OP/";
        }
        else if(deviceType.equals("onepluspro")) {
            device2Button.toggle();
            AppFile.baseUrl = "https://wallpapers.example/app/OPP/";
        }

        // Attached after the pre-check, so it fires only when the user picks a button. Tapping the
        // button already checked doesn't fire it.
        deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.device1) {

                    AppFile.baseUrl = "https://wallpapers.example/app/OP/";
                    settingsEditor.putString("type", "oneplus");
                    // apply() writes in the background, but the in-memory preferences change at
                    // once, so the restarted activity reads the new type.
                    settingsEditor.apply();

                } else if (checkedId == R.id.device2) {

                    AppFile.baseUrl = "https://wallpapers.example/app/OPP/";
                    settingsEditor.putString("type", "onepluspro");
                    settingsEditor.apply();
                }

                // Closed first, so the finishing activity leaks no dialog window.
                dialog.dismiss();
                // Finishing and starting the activity again from its own intent, both without
                // animation, makes its fragments anew, so they build their urls from the new
                // AppFile.baseUrl.
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
                getActivity().startActivity(getActivity().getIntent());
                getActivity().overridePendingTransition(0, 0);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        // Kept in a field so the checked-change listener can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Appends one WallpaperItem of view type 1 per entry in the reply's "explore" array after
     * everything already loaded, then refreshes the adapter. A missing field, or a non-numeric
     * "pro", throws JSONException and ends the loop, keeping the entries added before it.
     */
    public void parseItems(JSONObject obj) {
        try {
            JSONArray feedArray = obj.getJSONArray("explore");

            for (int i = 0; i < feedArray.length(); i++) {

                WallpaperItem item;

                // The index counts within one reply, so the check matches only when that reply
                // holds seven or more entries. The extra item spans both columns, breaking the
                // grid with a full-width row before the seventh entry.
                if (i == 6) {

                    // Insert a view type 2 item before the seventh entry for non-pro users
                    if (!AppFile.isPro) {
                        item = new WallpaperItem();
                        item.setViewType(2);
                        wallpapers.add(item);
                    }

                    item = new WallpaperItem();

                    JSONObject feedResponse = feedArray.getJSONObject(i);

                    String img = feedResponse.getString("img");
                    String category = feedResponse.getString("category");
                    String downloads = feedResponse.getString("downloads");
                    String description = feedResponse.getString("description");
                    String size = feedResponse.getString("size");
                    String wallId = feedResponse.getString("id");
                    String res = feedResponse.getString("res");
                    int pro = feedResponse.getInt("pro");

                    item.setImg(img);
                    item.setCategory(category);
                    item.setDescription(description);
                    item.setDownloads(downloads);
                    item.setSize(size);
                    item.setId(wallId);
                    item.setRes(res);
                    item.setPro(pro);
                    item.setViewType(1);

                    wallpapers.add(item);

                } else {
                    item = new WallpaperItem();

                    JSONObject feedResponse = feedArray.getJSONObject(i);

                    String img = feedResponse.getString("img");
                    String category = feedResponse.getString("category");
                    String downloads = feedResponse.getString("downloads");
                    String description = feedResponse.getString("description");
                    String size = feedResponse.getString("size");
                    String res = feedResponse.getString("res");
                    String wallId = feedResponse.getString("id");
                    int pro = feedResponse.getInt("pro");

                    item.setImg(img);
                    item.setCategory(category);
                    item.setDescription(description);
                    item.setDownloads(downloads);
                    item.setSize(size);
                    item.setId(wallId);
                    item.setRes(res);
                    item.setPro(pro);
                    item.setViewType(1);

                    wallpapers.add(item);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Also runs after a parse failure, so entries added before it are shown.
        adapter.notifyDataSetChanged();
        setupScrollListener();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Posts the api key to the current url and passes the reply to parseItems. onCreateView, the
     * scroll listener and the error listener's retries all call it with whatever url holds at the
     * time.
     */
    public void fetchExplore() {

        ExploreRequest exploreRequest = new ExploreRequest(Request.Method.POST, url,
                new Response.Listener<ExploreRequest.ExploreResponse>() {
                    @Override
                    public void onResponse(ExploreRequest.ExploreResponse response) {

                        // Hidden before parsing, so they disappear even when the reply is
                        // unusable.
                        loadLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        pageLoading = false;

                        try {
                            String pages = response.headers.get("pages");
                            // Taken from the latest reply each time, so a changed page count on
                            // the server moves where paging stops.
                            totalPages = Integer.parseInt(pages);

                            String body = response.body;
                            JSONObject obj = new JSONObject(body);

                            parseItems(obj);

                        } catch (JSONException | NumberFormatException e) {
                            // A reply without a numeric "pages" header or a JSON body adds
                            // nothing, so the next drag asks for this page again.
                            currentPage--;
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Any error sends the same request again after a pause, while the view is alive.
                // currentPage is kept, so the retry asks for the page that failed.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            fetchExplore();
                        }
                    }
                }, 5000);
                // pageLoading stays set, so no other page is asked for until a retry of this one
                // succeeds.
                loadLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Sent as a form field in the POST body of every request, retries included.
                params.put("key", AppFile.apiKey);

                return params;
            }
        };

        // Volley makes up to 30 retries of its own, each with a 30-second timeout that the 1.0
        // multiplier keeps constant. Only then does the error listener's delayed retry begin.
        exploreRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                30,
                1.0F));

        // Created on the first fetch and reused for later pages and retries.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        requestQueue.add(exploreRequest);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.toolbar_search, menu);

        // Pro users get the menu with the pro item hidden.
        if (AppFile.isPro) {

            proMenuItem = menu.findItem(R.id.pro_button);

            proMenuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_explore, container, false);

        setHasOptionsMenu(true);

        // Check if user has logged in
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read only here, so a sign-in made elsewhere shows only once the view is created again.
        isLoggedIn = prefs.getBoolean("status", false);

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        settingsEditor = settings.edit();

        // When nothing is saved, the first device type is assumed, matching the first button in
        // the dialog.
        deviceType = settings.getString("type", "oneplus");

        wallpapers = new ArrayList<WallpaperItem>();
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);
        loadLayout = rootView.findViewById(R.id.loadItemsLayout_recyclerView);

        recyclerView.setHasFixedSize(true);

        // use a grid layout manager with two columns
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);

        // items of view type 1 take one column,
        // every other view type spans both columns
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Called during layout to decide each cell's width. The adapter is set further down,
            // before the recycler lays anything out. With six wallpapers followed by the extra
            // item, positions 0 to 5 fill three rows of two and position 6 takes a whole row.
            @Override
            public int getSpanSize(int position) {

                int viewType = adapter.getItemViewType(position);

                switch (viewType) {
                    case 1:
                        return 1;  // each wallpaper item will occupy 1 part
                    case 2:
                        return 2;  // Ad will occupy 2 parts
                }

                return 2;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);

        // The adapter is given this same list, so parseItems only appends to it and then notifies
        // the adapter.
        adapter = new TrendingAdapter(wallpapers, getActivity());
        recyclerView.setAdapter(adapter);

        // Disable animations for recyclerview
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // The full-screen progress bar covers only the first load. Later pages use loadLayout.
        progressBar.setVisibility(View.VISIBLE);
        fetchExplore();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        int id = item.getItemId();

        switch (id) {

            case R.id.pro_button:

                intent = new Intent(getContext(), Pro_details.class);

                break;

            case R.id.search_button:

                intent = new Intent(getContext(), search_activity.class);

                break;

            // Opens the device dialog and returns at once, skipping the shared startActivity
            // below.
            case R.id.edit:

                showDeviceDialog();

                return true;

            case R.id.community:

                // Uses the status read in onCreateView: signed-in users go to the community
                // screen, others to sign-in.
                if (isLoggedIn) {

                    intent = new Intent(getContext(), Community.class);

                } else {

                    intent = new Intent(getContext(), SignIn.class);

                }

                break;

            default:
                // Other items are reported as handled without opening anything.
                return true;
        }

        // Each case that breaks out of the switch has set intent, so each of them opens its screen
        // with a fade.
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        return true;
    }

    /**
     * Redraws the grid at most once each time sAppReady is set. The first visible call that finds
     * it true refreshes the adapter and clears the flag. Later visible calls do nothing until it
     * is set again.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // If the fragment is no longer visible then return.
        if (!visible) {
            return;
        }

        // Check if activity is null.
        if (getActivity() == null) {
            return;
        }

        // Otherwise refresh the list once and reset the flag.
        if (MainActivity.sAppReady) {
            adapter.notifyDataSetChanged();
            MainActivity.sAppReady = false;
        }
    }
}
