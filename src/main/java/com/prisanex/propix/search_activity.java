/*
 * Searches wallpapers on the server and shows the results in a two-column grid, loading further
 * pages as the user scrolls. Submitting a query resets paging, clears the list and calls
 * fetchResults. Each reply sets totalPages from its "pages" header, and parseResults appends its
 * items. The scroll listener bumps currentPage and fetches the next page when the last item shows,
 * while pageLoading and canLoadMore keep scrolling to one request at a time and one per drag. A
 * failed request is sent again after a five-second pause unless the activity has been destroyed.
 */
package com.prisanex.propix;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import com.prisanex.propix.adapter.SearchAdapter;
import com.prisanex.propix.model.WallpaperItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class search_activity extends AppCompatActivity {

    List<WallpaperItem> items;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    SearchAdapter adapter;
    ProgressBar progressBar;
    private RelativeLayout loadingLayout;
    String themeName;
    Resources resources;
    SharedPreferences prefs;
    RequestQueue requestQueue;
    String baseUrl;
    /**
     * Holds the URL of the next request. onCreate copies this bare value into baseUrl before any
     * query is added.
     */
    String url = AppFile.baseUrl + "search.php";
    /**
     * Page count from the last reply's "pages" header. It stays 0 until the first reply arrives,
     * so scrolling fetches nothing before then.
     */
    int totalPages = 0;
    int currentPage = 1;
    String query;
    /**
     * Cleared when a page is asked for and set again at the start of each drag, so one drag can
     * ask for at most one page.
     */
    private boolean canLoadMore = true;
    /**
     * Set while a page asked for by scrolling is on its way, so a new drag can't ask for the page
     * after it before it has arrived.
     */
    private boolean pageLoading;
    int visibleItemCount;
    int itemCount;
    int firstVisiblePosition;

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
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                itemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                if (canLoadMore) {
                    // True when the last item is on screen: with 20 items, 4 visible and the first
                    // at position 16, 4 + 16 = 20.
                    if ((visibleItemCount + firstVisiblePosition) == itemCount) {
                        canLoadMore = false;
                        // Example: totalPages 3 and currentPage 2 allows page 3, and once at page
                        // 3 no further request is made.
                        if(totalPages > currentPage && !pageLoading){
                            pageLoading = true;
                            currentPage = currentPage + 1;
                            // Example: query "red car" on page 2 gives
                            // search.php?query=red+car&currentpage=2.
                            url = AppFile.baseUrl + "search.php?query=" + encodeQuery(query) + "&currentpage=" + currentPage;
                            fetchResults();
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }


        });
    }

    // URL-encodes the search text so it stays a single query parameter
    private String encodeQuery(String text) {
        if (text == null) {
            return null;
        }
        // UTF-8 is a charset every Java platform must support, so the fallback to raw text is not
        // reached in practice; spaces become +.
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }


    public void parseResults(JSONObject json) {
        try {
            // Reads the "search" array. Every field is required, so a missing key throws, ends the
            // loop and keeps the items added before it. The exception is handled here, so
            // fetchResults' own catch only sees errors from building the JSONObject or reading the
            // page header.
            JSONArray array = json.getJSONArray("search");
            for (int i = 0; i < array.length(); i++) {
                WallpaperItem item = new WallpaperItem();
                JSONObject object = array.getJSONObject(i);
                String img = object.getString("img");
                String category = object.getString("category");
                String down = object.getString("downloads");
                String desc = object.getString("description");
                String size = object.getString("size");
                String id = object.getString("id");
                int pro = object.getInt("pro");
                String res = object.getString("res");

                item.setImg(img);
                item.setCategory(category);
                item.setDescription(desc);
                item.setDownloads(down);
                item.setSize(size);
                item.setId(id);
                item.setPro(pro);
                item.setRes(res);
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is redrawn even after a parse failure, and the scroll listener is attached
        // after each page.
        adapter.notifyDataSetChanged();
        setupScrollListener();
    }


    public void fetchResults() {

        // Sent as POST: the search text and page travel in the URL, and the API key goes in the
        // form body from getParams.
        ExploreRequest request = new ExploreRequest(Request.Method.POST, url, new Response.Listener<ExploreRequest.ExploreResponse>() {
            @Override
            public void onResponse(ExploreRequest.ExploreResponse response) {

                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // Cleared before parsing, so the next page can be asked for even if this reply
                // fails.
                pageLoading = false;

                try {
                    // A missing "pages" header gives null, which Integer.parseInt rejects with
                    // NumberFormatException.
                    String pages = response.headers.get("pages");
                    totalPages = Integer.parseInt(pages);
                    String responseText = response.body;
                    JSONObject json = new JSONObject(responseText);

                    parseResults(json);

                } catch (JSONException | NumberFormatException e) {
                    // Nothing of this reply is added, so the next drag asks for this page again.
                    currentPage--;
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the same request is sent again after a pause, with url and page
                // unchanged, while the screen is open.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            fetchResults();
                        }
                    }
                }, 5000);
                // The spinners are hidden while the retry waits.
                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", AppFile.apiKey);
                return params;
            }
        };
        // Volley grows the timeout by timeout times the multiplier on each retry, so with 1f the
        // four tries allow 30, 60, 120 and 240 seconds before the error listener runs.
        int socketTimeout = 30000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1f);

        request.setRetryPolicy(policy);
        // Created on the first fetch and reused, so no fetch leaves another queue's threads behind.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);

    }


    @Override
    public void onBackPressed() {
        // Back finishes the screen with no enter animation and a fade-out exit.
        super.onBackPressed();

        finish();
        overridePendingTransition(0, android.R.anim.fade_out);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        resources = this.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        themeName = prefs.getString("color", "black");
        // The theme is set before setContentView so the inflated views use it, and any other
        // stored name leaves the manifest theme. Navigation bar colouring needs API 21 or later.
        if(themeName.equals("grey")){
            this.setTheme(R.style.AppTheme);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimary));
            }
        }else if(themeName.equals("blue")){
            this.setTheme(R.style.AppThemeBlue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlue));
            }
        }else if(themeName.equals("black")){
            this.setTheme(R.style.AppThemeBlack);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
            }
        }


        setContentView(R.layout.activity_search_activity);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Taken while url is still the bare search.php address, so every submit builds its query
        // from it.
        baseUrl = url;


        items = new ArrayList<>();
        recyclerView = findViewById(R.id.recentRecycler);
        progressBar = findViewById(R.id.progressBar1);
        loadingLayout = findViewById(R.id.loadItemsLayout_recyclerView);
        recyclerView.setHasFixedSize(true);


        layoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is given the same items list that parseResults fills.
        adapter = new SearchAdapter(items, getApplicationContext());
        recyclerView.setAdapter(adapter);


        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        progressBar.setVisibility(View.GONE);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchview, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Opens the search field expanded as soon as the menu is built.
        searchView.onActionViewExpanded();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the default handling, so results come only on
                // submit.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Paging restarts at page 1 with no page count, and the old results are cleared
                // before the new ones arrive. The progress bar shows until the first reply.
                totalPages = 0;
                currentPage = 1;
                items.clear();
                searchView.clearFocus();
                progressBar.setVisibility(View.VISIBLE);
                query = s;
                url = baseUrl + "?query=" + encodeQuery(s);
                fetchResults();
                return false;
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishes with a fade, then still passes the item on to the superclass.
                finish();
                overridePendingTransition(0, android.R.anim.fade_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume (){
        super.onResume();
        // Redraws the grid from the current items list on each return to the screen.
        adapter.notifyDataSetChanged();
    }
}
