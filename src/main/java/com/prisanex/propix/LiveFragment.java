/*
 * Shows a two-column grid of live wallpapers, fetched page by page from live.php with a POST that
 * carries the API key. onCreateView builds the grid and calls loadItems for the first page. Each
 * reply sets totalPages from its "pages" header and hands the JSON body to parseItems, which
 * appends rows to the shared items list and attaches the scroll listener. That listener asks for
 * the next page when a drag reaches the last row, and canLoadMore and pageLoading hold back repeat
 * requests. The options menu opens a pro screen or a device dialog that stores the choice and
 * restarts the activity.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import com.prisanex.propix.adapter.LiveAdapter;
import com.prisanex.propix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends Fragment {

    GridLayoutManager layoutManager;
    /**
     * Backing list shared with the adapter. parseItems only appends to it, so pages pile up in
     * order with ad rows mixed in.
     */
    List<WallpaperItem> items;
    LiveAdapter adapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Favourite counts compared in setUserVisibleHint. The grid is rebound only when a fresh count
     * differs from the stored one.
     */
    int savedFavouriteCount, currentFavouriteCount;
    RadioGroup deviceGroup;
    RadioButton device1Button, device2Button;
    DeviceHelper deviceHelper;
    private View rootView;
    /**
     * Read by loadItems at send time. It starts as the first page with no query and is rewritten
     * for each later page, so an error retry resends whatever page it names at that moment.
     */
    String url = AppFile.baseUrl + "live.php";
    RequestQueue requestQueue;
    String deviceType;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * totalPages comes from the "pages" header of each reply, and currentPage is the page last
     * asked for. With totalPages still 0 before any reply, the scroll check never asks for more.
     */
    int totalPages = 0, currentPage = 1;
    private RelativeLayout loadingLayout;
    /**
     * Refreshed on every scroll event and used only by the end-of-list test.
     */
    int firstVisiblePosition, visibleItemCount, totalCount;
    /**
     * Cleared when the end test matches and set again at the start of each drag, so one drag
     * triggers at most one page request however many scroll events follow.
     */
    private boolean canLoadMore = true;
    /**
     * Set while a page asked for by scrolling is on its way, so a new drag can't ask for the page
     * after it before it has arrived.
     */
    private boolean pageLoading;
    AlertDialog dialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live, container, false);
        setHasOptionsMenu(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();
        // Stored by the device dialog, defaulting to "oneplus"; it decides which radio button
        // starts checked.
        deviceType = prefs.getString("type", "oneplus");

        deviceHelper = new DeviceHelper(getActivity());
        // Baseline for the favourite-count comparison made when the fragment becomes visible.
        savedFavouriteCount = deviceHelper.countFavourites();


        items = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);
        loadingLayout = rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The lookup reads the adapter field, which is assigned further down; this works because
        // spans are only queried after the adapter is set and holds items.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Wallpaper rows (view type 1) take one of the two columns. Any other type, such
                // as the ad row of type 2, spans both.
                switch (adapter.getItemViewType(position)) {
                    case 1:

                        return 1;

                    default:
                        return 2;
                }

            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new LiveAdapter(items, getActivity());
        recyclerView.setAdapter(adapter);
        // With change animations off, rows that are rebound in place are redrawn without a
        // cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Full-screen spinner for the first page; both the success and the error path of loadItems
        // hide it.
        progressBar.setVisibility(View.VISIBLE);

        loadItems();
        return rootView;
    }

    /**
     * Adds a listener that reads the grid's counts on each scroll and, at the end of the list,
     * moves currentPage forward and rebuilds url with a currentpage query before calling
     * loadItems.
     */
    private void attachPagination() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) canLoadMore = true;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Read before the canLoadMore check, so these fields stay current even while
                // loading is blocked.
                visibleItemCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                if (!canLoadMore) return;

                // The counts must add up exactly, e.g. visibleItemCount 6 plus
                // firstVisiblePosition 18 equals totalCount 24.
                if (visibleItemCount + firstVisiblePosition == totalCount) {
                    // Cleared before the page check, so a drag that ends on the last page also
                    // stops testing until the next drag begins.
                    canLoadMore = false;
                    // Pages remain while totalPages exceeds currentPage. For example, totalPages 3
                    // with currentPage 2 asks for page 3, while currentPage 3 stops.
                    if (totalPages > currentPage && !pageLoading) {
                        pageLoading = true;
                        // Update params
                        currentPage = currentPage + 1;
                        url = AppFile.baseUrl + "live.php?currentpage=" + currentPage;
                        loadItems();
                        // Footer spinner shown under the grid until the reply or an error hides
                        // it.
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Shows a radio dialog for the device type. Picking an option writes "type" to the default
     * preferences and restarts the host activity.
     */
    private void showDeviceDialog() {
        Toast.makeText(getActivity(), deviceType, Toast.LENGTH_SHORT).show();
        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
        // Inflated against the activity's content view to get layout params, but not attached to
        // it.
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_dialog, viewGroup, false);

        deviceGroup = dialogView.findViewById(R.id.radioGrpDevice);
        device1Button = dialogView.findViewById(R.id.device1);
        device2Button = dialogView.findViewById(R.id.device2);

        // Any other stored value leaves both buttons unchecked.
        if (deviceType.equals("oneplus")) {
            device1Button.toggle();
        } else if (deviceType.equals("onepluspro")) {
            device2Button.toggle();
        }
        // Attached after the pre-check, so the initial toggle neither writes the preference nor
        // restarts the activity.
        deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioId) {
                if (radioId == R.id.device1) {
                    prefsEditor.putString("type", "oneplus");
                    prefsEditor.apply();
                } else if (radioId == R.id.device2) {
                    prefsEditor.putString("type", "onepluspro");
                    prefsEditor.apply();
                }
                // Restart the host activity, closing the dialog first so no window is leaked
                dialog.dismiss();
                // Finishing and starting the same intent with zero transitions reloads the screen
                // without animation, and onCreateView then reads the new "type".
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
                getActivity().startActivity(getActivity().getIntent());
                getActivity().overridePendingTransition(0, 0);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // Kept in a field so the radio listener can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on each resume, so whatever the adapter reads when binding is shown
        // fresh after returning from another screen.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the "live" array and appends one view-type-1 WallpaperItem per entry, copying its
     * image, thumb, category, downloads, size, id, resolution and pro flag. It then refreshes the
     * grid and attaches pagination.
     */
    public void parseItems(JSONObject jsonObject) {
        try {
            JSONArray array = jsonObject.getJSONArray("live");
            for (int i = 0; i < array.length(); i++) {
                WallpaperItem wallpaperItem;
                // At index 6 an ad row is placed before the seventh entry unless AppFile.isPro.
                // For example, a page of 10 entries adds 11 rows, with the ad at offset 6 within
                // that page.
                if(i==6) {
                    if (!AppFile.isPro) {
                        WallpaperItem adItem = new WallpaperItem();
                        adItem.setViewType(2);
                        items.add(adItem);
                    }
                    wallpaperItem = new WallpaperItem();
                    // Each getString or getInt throws JSONException if its key is missing, which
                    // ends the loop; rows already added stay.
                    JSONObject object = array.getJSONObject(i);
                    String img = object.getString("img");
                    String category = object.getString("category");
                    String downloads = object.getString("downloads");
                    String imgThumb = object.getString("thumb");
                    String size = object.getString("size");
                    String wallpaperId = object.getString("id");
                    int pro = object.getInt("pro");
                    String res = object.getString("res");
                    wallpaperItem.setImg(img);
                    wallpaperItem.setCategory(category);
                    wallpaperItem.setThumb(imgThumb);
                    wallpaperItem.setDownloads(downloads);
                    wallpaperItem.setSize(size);
                    wallpaperItem.setPro(pro);
                    wallpaperItem.setId(wallpaperId);
                    wallpaperItem.setRes(res);
                    wallpaperItem.setViewType(1);
                    items.add(wallpaperItem);
                }else{
                    wallpaperItem = new WallpaperItem();
                    JSONObject object = array.getJSONObject(i);
                    String img = object.getString("img");
                    String category = object.getString("category");
                    String downloads = object.getString("downloads");
                    String imgThumb = object.getString("thumb");
                    String size = object.getString("size");
                    int pro = object.getInt("pro");
                    String res = object.getString("res");
                    String wallpaperId = object.getString("id");
                    wallpaperItem.setImg(img);
                    wallpaperItem.setCategory(category);
                    wallpaperItem.setThumb(imgThumb);
                    wallpaperItem.setDownloads(downloads);
                    wallpaperItem.setSize(size);
                    wallpaperItem.setId(wallpaperId);
                    wallpaperItem.setRes(res);
                    wallpaperItem.setPro(pro);
                    wallpaperItem.setViewType(1);
                    items.add(wallpaperItem);
                }
            }
        } catch (JSONException e1) {
            // The error is only printed, and the grid is still refreshed with whatever rows were
            // parsed.
            e1.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        // Page requests can start only after a reply has been parsed, because the scroll listener
        // is added here.
        attachPagination();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Queues an ExploreRequest, whose reply holds a headers map and a string body, for the current
     * url. Success hides the spinners, stores totalPages and calls parseItems; an error schedules
     * a resend of the same call.
     */
    public void loadItems() {
        ExploreRequest exploreRequest = new ExploreRequest(Request.Method.POST, url, new Response.Listener<ExploreRequest.ExploreResponse>() {
            @Override
            public void onResponse(ExploreRequest.ExploreResponse response) {
                // Spinners are hidden and pageLoading is cleared before parsing, so a bad reply
                // still lets the next drag ask again.
                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                pageLoading = false;
                try {
                    // The response must carry a numeric "pages" header; parseInt throws
                    // NumberFormatException on a missing or non-numeric value.
                    String pages = response.headers.get("pages");
                    totalPages = Integer.parseInt(pages);

                    String data = response.body;
                    JSONObject object = new JSONObject(data);
                    // Here JSONException can only come from building the object from the body,
                    // because errors inside the array are caught in parseItems.
                    parseItems(object);
                } catch (JSONException | NumberFormatException e1) {
                    // Nothing of this reply is added, so the next drag asks for this page again.
                    currentPage--;
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // On any error the same url is sent again after five seconds. The spinners are
            // hidden while that retry is pending.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Retry the request on error, after a pause and only while the view is alive
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getView is null once the view is destroyed, which ends the retry loop.
                        if (getView() != null) {
                            loadItems();
                        }
                    }
                }, 5000);
                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Every request carries AppFile.apiKey as the "key" POST parameter.
                Map<String, String> params = new HashMap<>();
                params.put("key", AppFile.apiKey);
                return params;
            }
        };

        // Each attempt waits 30 s, and up to 30 retries keep that timeout (multiplier 1.0). A
        // server that never answers takes 31 × 30 s, about 15.5 minutes, before the error listener
        // runs.
        exploreRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                30,
                1.0F));

        if (requestQueue == null) {
            // One queue per fragment instance, created on the first load and reused for later
            // pages and retries.
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        requestQueue.add(exploreRequest);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The pro menu is inflated only for users without pro.
        if (!AppFile.isPro) {
            inflater.inflate(R.menu.pro_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.pro_button:
                Intent intent = new Intent(getContext(), Pro_details.class);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.edit:
                showDeviceDialog();
                break;
        }
        // Reports every item as handled, including ids not matched above.
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // Refresh your fragment here
            if (visible && getActivity() != null) {
                currentFavouriteCount = deviceHelper.countFavourites();
                if (savedFavouriteCount != currentFavouriteCount) {
                    savedFavouriteCount = currentFavouriteCount;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
