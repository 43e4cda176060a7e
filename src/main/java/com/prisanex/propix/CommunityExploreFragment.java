/*
 * Shows a paged, vertically scrolling list of community wallpapers loaded from the server's
 * explore endpoint, and sends toolbar actions to other screens. onCreateView builds the list and
 * adapter, then starts the first fetch. fetchExplore sends an ExploreRequest. Its reply carries
 * the page count in a "pages" header and the entries in a JSON body, which parseItems appends to
 * the wallpapers list the adapter shows. Once a reply is parsed, a scroll listener asks for the
 * next page when the last row comes into view. currentPage, totalPages, canLoadMore and
 * pageLoading keep it to one request at a time, and failed requests are sent again after a pause.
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
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.prisanex.propix.community.CommunityAdapter;
import com.prisanex.propix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityExploreFragment extends Fragment {

    /**
     * Read once from the "status" preference in onCreateView. It decides whether the community
     * menu item opens the community screen or sign-in.
     */
    Boolean isLoggedIn = false;
    SharedPreferences prefs;
    MenuItem proMenuItem;
    CommunityAdapter adapter;
    List<WallpaperItem> wallpapers;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    RequestQueue requestQueue;
    private View rootView;
    LinearLayoutManager layoutManager;
    /**
     * Starts as the first page with no page parameter. The scroll listener replaces it with a
     * currentpage query for later pages, and error retries reuse whatever it holds at that moment.
     */
    String url = AppFile.baseUrl + "explore.php";
    /**
     * Stays zero until a reply's "pages" header is parsed, so the scroll listener can ask for no
     * further page before then.
     */
    int totalPages = 0;
    /**
     * One-based number of the last page asked for. A reply that can't be parsed steps it back by
     * one.
     */
    int currentPage = 1;
    private RelativeLayout loadLayout;
    FloatingActionButton uploadFab;
    int totalItemCount;
    int firstVisiblePosition;
    int visibleItemCount;
    /**
     * Cleared when the last row is reached and set again only when a new drag starts, so one drag
     * triggers at most one page request.
     */
    private boolean canLoadMore = true;
    /**
     * Set while a page asked for by scrolling is on its way, so a new drag can't ask for the page
     * after it before it has arrived.
     */
    private boolean pageLoading;

    public CommunityExploreFragment() {
        // Required empty public constructor
    }

    /**
     * Adds the listener that asks for the next page when the list's end is visible. parseItems
     * calls this, so paging can begin only after a reply has been parsed and totalPages is known.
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

                // Child count plus first visible position equals the item count exactly when the
                // last item is on screen. For example, 5 rows visible from position 15 in a list
                // of 20 gives 5 + 15 = 20.
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                if (canLoadMore) {
                    // load once only when user reach last item in list
                    if (visibleItemCount + firstVisiblePosition == totalItemCount) {

                        canLoadMore = false;

                        // With totalPages 3 and currentPage 1, one drag to the end asks for page 2
                        // and the next asks for page 3. Once currentPage equals totalPages,
                        // reaching the end does nothing.
                        if (totalPages > currentPage && !pageLoading) {

                            pageLoading = true;
                            currentPage++;
                            url = AppFile.baseUrl + "explore.php?currentpage=" + currentPage;
                            fetchExplore();

                            // The footer loading view stays until the reply or error listener
                            // hides it.
                            loadLayout.setVisibility(View.VISIBLE);

                        }
                    }
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Turns each entry of the reply's "explore" array into a WallpaperItem appended after
     * everything already loaded, then refreshes the adapter. The index check below therefore
     * counts within one reply. For ten entries and a non-pro user, eleven items are added, with
     * the extra one seventh in that batch. A missing field, or a "pro" value that isn't a number,
     * throws JSONException and ends the loop there. Entries added before it stay.
     */
    public void parseItems(JSONObject obj) {
        try {
            JSONArray feedArray = obj.getJSONArray("explore");

            for (int i = 0; i < feedArray.length(); i++) {

                WallpaperItem item;

                // Reached only when the reply holds at least seven entries, so shorter replies get
                // no extra item.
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

        // Runs even after a parse failure, so entries appended before the failure are still shown.
        adapter.notifyDataSetChanged();
        setupScrollListener();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Posts the api key to the current url and hands the reply to parseItems. It is called from
     * onCreateView for page one, from the scroll listener for later pages and from the error
     * listener for retries.
     */
    public void fetchExplore() {

        ExploreRequest exploreRequest = new ExploreRequest(Request.Method.POST, url,
                new Response.Listener<ExploreRequest.ExploreResponse>() {
                    @Override
                    public void onResponse(ExploreRequest.ExploreResponse response) {

                        // Both indicators are hidden before parsing, so they disappear even when
                        // the reply can't be used.
                        loadLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        pageLoading = false;

                        try {
                            String pages = response.headers.get("pages");
                            // Follows the latest reply's header, so a changed page count on the
                            // server changes where paging stops.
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

                // Any error sends the same request again for the same url after a pause, while the
                // view is alive. currentPage is kept, so the retry asks for the page that failed.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            fetchExplore();
                        }
                    }
                }, 5000);
                // pageLoading is left set here, so the scroll listener asks for no other page
                // until a retry succeeds.
                loadLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Volley encodes these as the form body of the POST. The key is therefore sent
                // with every request, retries included.
                params.put("key", AppFile.apiKey);

                return params;
            }
        };

        // Volley itself first retries up to 30 times with a 30-second timeout, which the 1.0
        // multiplier keeps from growing. Only after those does the error listener's own delayed
        // retry start.
        exploreRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                30,
                1.0F));

        // Made on the first fetch and kept, so later pages and retries share one queue.
        if(requestQueue == null){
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

        rootView = inflater.inflate(R.layout.fragment_community_explore, container, false);

        setHasOptionsMenu(true);

        // Check if user has logged in
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read only here, so a sign-in made elsewhere takes effect only when the view is created
        // again.
        isLoggedIn = prefs.getBoolean("status", false);

        uploadFab = rootView.findViewById(R.id.fab);

        uploadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Started without asking for a result, so nothing comes back to this fragment from
                // the upload screen.
                startActivity(new Intent(getActivity(), UploadWallpaper.class));

            }
        });

        // The adapter is given this same list, so parseItems only appends to it and then notifies
        // the adapter.
        wallpapers = new ArrayList<WallpaperItem>();
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);
        loadLayout = rootView.findViewById(R.id.loadItemsLayout_recyclerView);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        adapter = new CommunityAdapter(wallpapers, getActivity());
        recyclerView.setAdapter(adapter);

        // Disable animations for recyclerview
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // The full-screen progress bar covers only the first load. Later pages show loadLayout
        // instead.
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

            case R.id.community:

                // Uses the login status read in onCreateView: signed-in users go to the community
                // screen, others to sign-in.
                if (isLoggedIn) {

                    intent = new Intent(getContext(), Community.class);

                } else {

                    intent = new Intent(getContext(), SignIn.class);
                }

                break;

            // Other items are reported as handled without opening anything.
            default:
                return true;
        }

        // Each case that breaks out of the switch has set intent, so each of them opens its screen
        // with a fade.
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }
}
