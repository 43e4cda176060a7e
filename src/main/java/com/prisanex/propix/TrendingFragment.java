/*
 * Shows a two-column grid of trending wallpapers, loaded page by page from trending.php with a
 * POST that carries the API key. onCreateView sets up the grid and requests the first page through
 * loadItems. Each reply stores totalPages from the "pages" header and passes the JSON body to
 * parseItems, which appends rows to the shared items list and attaches the scroll listener. That
 * listener asks for the next page when a drag reaches the last row, with canLoadMore and
 * pageLoading holding back repeats. The menu opens a pro screen or a device dialog that saves the
 * choice and restarts the activity.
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

import com.prisanex.propix.adapter.TrendingAdapter;
import com.prisanex.propix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFragment extends Fragment {

    GridLayoutManager layoutManager;
    /**
     * Shared with the adapter. Rows are only appended, so each new page lands after the previous
     * ones, with ad rows in between.
     */
    List<WallpaperItem> items;
    TrendingAdapter adapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Compared when the fragment becomes visible. A rebind happens only if the favourite count has
     * changed since the last check.
     */
    int savedFavouriteCount, currentFavouriteCount;
    RadioGroup deviceGroup;
    RadioButton device1Button, device2Button;
    DeviceHelper deviceHelper;
    private View rootView;
    /**
     * loadItems reads this at send time. It begins as the first page without a query and is
     * replaced for each later page, so a retry after an error resends the page it currently names.
     */
    String url = AppFile.baseUrl + "trending.php";
    RequestQueue requestQueue;
    String deviceType;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * totalPages is taken from each reply's "pages" header, and currentPage is the last page
     * requested. Before the first reply totalPages is 0, so no extra page can be asked for.
     */
    int totalPages = 0, currentPage = 1;
    private RelativeLayout loadingLayout;
    /**
     * Updated on each scroll event and used only in the end-of-list test.
     */
    int firstVisiblePosition, visibleItemCount, totalCount;
    /**
     * Set at the start of every drag and cleared when the end test matches, so a single drag asks
     * for at most one page.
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
        rootView = inflater.inflate(R.layout.fragment_popular, container, false);
        setHasOptionsMenu(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();
        // Saved by the device dialog, defaulting to "oneplus"; it picks the radio button checked
        // when the dialog opens.
        deviceType = prefs.getString("type", "oneplus");

        deviceHelper = new DeviceHelper(getActivity());
        // Starting favourite count that setUserVisibleHint compares against.
        savedFavouriteCount = deviceHelper.countFavourites();


        items = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);
        loadingLayout = rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The lookup uses the adapter field assigned below. Spans are only asked for after the
        // adapter is set and has rows.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Type 1 wallpaper rows fill one of the two columns. Other types, such as the type
                // 2 ad row, take the full width.
                switch (adapter.getItemViewType(position)) {
                    case 1:

                        return 1;

                    default:
                        return 2;
                }

            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TrendingAdapter(items, getActivity());
        recyclerView.setAdapter(adapter);
        // Disabling change animations redraws rebound rows directly, without a cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // First-page spinner, hidden by either the success or the error listener.
        progressBar.setVisibility(View.VISIBLE);

        loadItems();
        return rootView;
    }

    /**
     * Adds a scroll listener that, at the end of the list, moves currentPage on, rebuilds url with
     * a currentpage query and calls loadItems.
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

                // These are read before the canLoadMore check, so they stay up to date even while
                // loading is blocked.
                visibleItemCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                if (!canLoadMore) return;

                // Exact equality is required, e.g. visibleItemCount 4, firstVisiblePosition 10 and
                // totalCount 14.
                if (visibleItemCount + firstVisiblePosition == totalCount) {
                    // Cleared before checking pages, so reaching the end of the last page also
                    // pauses testing until the next drag.
                    canLoadMore = false;
                    // More pages exist while totalPages is greater than currentPage. For example,
                    // totalPages 5 with currentPage 4 loads page 5, after which requests stop.
                    if (totalPages > currentPage && !pageLoading) {
                        pageLoading = true;
                        // Update params
                        currentPage = currentPage + 1;
                        url = AppFile.baseUrl + "trending.php?currentpage=" + currentPage;
                        loadItems();
                        // Footer spinner, hidden by the reply or the error path.
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Opens a radio dialog for the device type. A choice stores "type" in default preferences and
     * restarts the host activity.
     */
    private void showDeviceDialog() {
        Toast.makeText(getActivity(), deviceType, Toast.LENGTH_SHORT).show();
        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
        // Uses the activity's content view only for layout params and does not attach to it.
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_dialog, viewGroup, false);

        deviceGroup = dialogView.findViewById(R.id.radioGrpDevice);
        device1Button = dialogView.findViewById(R.id.device1);
        device2Button = dialogView.findViewById(R.id.device2);

        // An unrecognised stored value leaves neither button checked.
        if (deviceType.equals("oneplus")) {
            device1Button.toggle();
        } else if (deviceType.equals("onepluspro")) {
            device2Button.toggle();
        }
        // Registered after the pre-check, so that initial toggle does not save anything or restart
        // the activity.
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
                // Finishing and relaunching the same intent with zero transitions reloads the
                // screen in place, and onCreateView picks up the new "type".
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
                getActivity().startActivity(getActivity().getIntent());
                getActivity().overridePendingTransition(0, 0);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // Held in a field so the radio listener can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows on every resume, so anything the adapter reads while binding is current
        // after returning.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the "trending" array and adds one view-type-1 WallpaperItem per entry. The entry's
     * "description" is stored through setThumb, alongside its image, category, downloads, size,
     * id, resolution and pro flag. It then refreshes the grid and attaches pagination.
     */
    public void parseItems(JSONObject jsonObject) {
        try {
            JSONArray array = jsonObject.getJSONArray("trending");
            for (int i = 0; i < array.length(); i++) {
                WallpaperItem wallpaperItem;
                // Unless AppFile.isPro, an ad row goes in before the entry at index 6. For
                // example, 8 entries produce 9 rows, with the ad sixth from the page start
                // counting from zero.
                if(i==6) {
                    if (!AppFile.isPro) {
                        WallpaperItem adItem = new WallpaperItem();
                        adItem.setViewType(2);
                        items.add(adItem);
                    }
                    wallpaperItem = new WallpaperItem();
                    // A missing key makes getString or getInt throw JSONException, ending the loop
                    // with earlier rows kept.
                    JSONObject object = array.getJSONObject(i);
                    String img = object.getString("img");
                    String category = object.getString("category");
                    String downloads = object.getString("downloads");
                    String description = object.getString("description");
                    String size = object.getString("size");
                    String wallpaperId = object.getString("id");
                    int pro = object.getInt("pro");
                    String res = object.getString("res");
                    wallpaperItem.setImg(img);
                    wallpaperItem.setCategory(category);
                    wallpaperItem.setThumb(description);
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
                    String description = object.getString("description");
                    String size = object.getString("size");
                    int pro = object.getInt("pro");
                    String res = object.getString("res");
                    String wallpaperId = object.getString("id");
                    wallpaperItem.setImg(img);
                    wallpaperItem.setCategory(category);
                    wallpaperItem.setThumb(description);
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
            // The error is only printed; the grid is still refreshed with the rows parsed so far.
            e1.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        // Adding the scroll listener here means no page request can start until a reply has been
        // parsed.
        attachPagination();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sends an ExploreRequest for the current url; its reply exposes a headers map and a string
     * body. On success the spinners are hidden, totalPages is stored and parseItems runs; on error
     * the same call is scheduled again.
     */
    public void loadItems() {
        ExploreRequest exploreRequest = new ExploreRequest(Request.Method.POST, url, new Response.Listener<ExploreRequest.ExploreResponse>() {
            @Override
            public void onResponse(ExploreRequest.ExploreResponse response) {
                // Hiding the spinners and clearing pageLoading before parsing lets a later drag
                // retry even when this reply is unusable.
                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                pageLoading = false;
                try {
                    // A missing or non-numeric "pages" header makes parseInt throw
                    // NumberFormatException.
                    String pages = response.headers.get("pages");
                    totalPages = Integer.parseInt(pages);

                    String data = response.body;
                    JSONObject object = new JSONObject(data);
                    // JSONException reaching the outer catch can only come from parsing the body
                    // itself, because array errors are handled inside parseItems.
                    parseItems(object);
                } catch (JSONException | NumberFormatException e1) {
                    // Nothing of this reply is added, so the next drag asks for this page again.
                    currentPage--;
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Any error resends the same url after five seconds. Both spinners are hidden while
            // that retry waits.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Retry the request on error, after a pause and only while the view is alive
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the view is destroyed getView returns null, and the resend loop
                        // stops.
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
                // Each request sends AppFile.apiKey as the "key" POST parameter.
                Map<String, String> params = new HashMap<>();
                params.put("key", AppFile.apiKey);
                return params;
            }
        };

        // Each attempt allows 30 s, and the 30 retries keep that timeout (multiplier 1.0). A
        // silent server therefore takes 31 × 30 s, about 15.5 minutes, before the error listener
        // fires.
        exploreRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                30,
                1.0F));

        if (requestQueue == null) {
            // Created on the first load and reused for every later page and retry of this
            // fragment.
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
        // Pro menu inflated only for users without pro.
        if(!AppFile.isPro) {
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
        // Every selected item is reported as handled, even ids not listed above.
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
